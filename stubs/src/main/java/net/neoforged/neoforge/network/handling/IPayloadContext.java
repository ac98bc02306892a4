// Stand-in for NeoForge's IPayloadContext: what a payload handler knows about the delivery (the player it came from or goes to).
package net.neoforged.neoforge.network.handling;

import java.util.concurrent.CompletableFuture;

import net.minecraft.world.entity.player.Player;

public interface IPayloadContext {
    /** On the server: the sending ServerPlayer. On the client: the local player. */
    Player player();

    /** Runs the task on the receiving side's main thread (the stand-in runs it at once). */
    CompletableFuture<Void> enqueueWork(Runnable task);
}
