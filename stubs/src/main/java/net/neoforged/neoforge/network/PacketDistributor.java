// Stand-in for NeoForge's PacketDistributor: sends payloads through a pluggable in-process loopback (dropped when none is installed).
package net.neoforged.neoforge.network;

import java.util.concurrent.CompletableFuture;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.jetbrains.annotations.Nullable;

public final class PacketDistributor {
    /** What the host supplies so payloads can travel between its server and its in-process client. */
    public interface Loopback {
        /** The server-side player of the connected client (the sender of client-to-server payloads), or null. */
        @Nullable
        ServerPlayer serverPlayerOfClient();

        /** The client-side player connected as {@code player}, or null when that player has no client here. */
        @Nullable
        Player clientPlayerOf(ServerPlayer player);

        /** The players that track (have loaded) the chunk. */
        Iterable<ServerPlayer> playersTrackingChunk(ServerLevel level, ChunkPos chunk);

        /** A fresh, empty buffer for encoding one payload. */
        RegistryFriendlyByteBuf newBuffer();
    }

    @Nullable
    private static volatile Loopback loopback;

    private PacketDistributor() {
    }

    /** Installs (or with null removes) the loopback. */
    public static void setLoopback(@Nullable Loopback newLoopback) {
        loopback = newLoopback;
    }

    @Nullable
    public static Loopback getLoopback() {
        return loopback;
    }

    /** Client to server: the registered server handler runs with the client's ServerPlayer. */
    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        Loopback current = loopback;
        if (current == null) {
            return;
        }
        ServerPlayer sender = current.serverPlayerOfClient();
        if (sender == null) {
            return;
        }
        deliver(current, payload, sender, true);
        for (CustomPacketPayload more : payloads) {
            deliver(current, more, sender, true);
        }
    }

    /** Server to one player's client: the registered client handler runs with that client's player. */
    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        Loopback current = loopback;
        if (current == null) {
            return;
        }
        Player receiver = current.clientPlayerOf(player);
        if (receiver == null) {
            return;
        }
        deliver(current, payload, receiver, false);
        for (CustomPacketPayload more : payloads) {
            deliver(current, more, receiver, false);
        }
    }

    /** Server to the clients of every player tracking the chunk. */
    public static void sendToPlayersTrackingChunk(ServerLevel level, ChunkPos chunk, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        Loopback current = loopback;
        if (current == null) {
            return;
        }
        for (ServerPlayer player : current.playersTrackingChunk(level, chunk)) {
            sendToPlayer(player, payload, payloads);
        }
    }

    private static void deliver(Loopback current, CustomPacketPayload payload, Player receiver, boolean toServer) {
        NetworkRegistry.PayloadRegistration<?> registration = NetworkRegistry.get(payload.type().id());
        if (registration == null) {
            throw new IllegalStateException("Payload " + payload.type().id() + " is not registered");
        }
        if (toServer ? !registration.flow().toServer() : !registration.flow().toClient()) {
            throw new IllegalStateException("Payload " + payload.type().id() + " may not be sent " + (toServer ? "to the server" : "to a client"));
        }
        deliverTyped(current, registration, payload, receiver);
    }

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> void deliverTyped(
            Loopback current, NetworkRegistry.PayloadRegistration<T> registration, CustomPacketPayload payload, Player receiver) {
        RegistryFriendlyByteBuf buffer = current.newBuffer();
        registration.codec().encode(buffer, (T) payload);
        T decoded = registration.codec().decode(buffer);
        registration.handler().handle(decoded, new LoopbackContext(receiver));
    }

    private record LoopbackContext(Player player) implements IPayloadContext {
        @Override
        public CompletableFuture<Void> enqueueWork(Runnable task) {
            task.run();
            return CompletableFuture.completedFuture(null);
        }
    }
}
