// Stand-in for the game client joined to the in-process server: a Minecraft with a LocalPlayer and a
// ClientLevel kept equal to the server's level, connected by a loopback that carries payloads and
// block-entity update packets.
package host;

import io.netty.buffer.Unpooled;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.network.PacketDistributor;

public final class ClientHost implements PacketDistributor.Loopback {
    private static boolean clientLoaded;

    public final MinecraftServer server;
    public final ServerPlayer serverPlayer;
    public final Minecraft minecraft;
    private boolean joined = true;

    private ClientHost(MinecraftServer server, ServerPlayer serverPlayer) {
        this.server = server;
        this.serverPlayer = serverPlayer;
        this.minecraft = new Minecraft();
        ClientLevel level = new ClientLevel(server.registryAccess());
        minecraft.level = level;
        minecraft.player = new LocalPlayer(minecraft, level, serverPlayer.blockPosition(), serverPlayer.getYRot());
        ServerLevel serverLevel = server.overworld();
        // The chunk data: every block, and each block entity's update tag.
        for (BlockPos pos : serverLevel.blockPositions()) {
            level.setBlock(pos, serverLevel.getBlockState(pos), 0);
            BlockEntity blockEntity = serverLevel.getBlockEntity(pos);
            if (blockEntity != null && level.getBlockEntity(pos) != null) {
                level.getBlockEntity(pos).handleUpdateTag(blockEntity.getUpdateTag(server.registryAccess()), server.registryAccess());
            }
        }
        serverLevel.addBlockUpdateListener((pos, state) -> {
            if (!joined) {
                return;
            }
            level.setBlock(pos, state, 0);
            BlockEntity blockEntity = serverLevel.getBlockEntity(pos);
            if (blockEntity != null) {
                receive(blockEntity.getUpdatePacket());
            }
        });
        PacketDistributor.setLoopback(this);
    }

    /** Starts a client for the player: client subscribers and renderers join once, then the client connects. */
    public static synchronized ClientHost start(MinecraftServer server, ServerPlayer player) {
        GameHost.loadMods();
        if (!clientLoaded) {
            GameHost.registerClientSubscribers();
            GameHost.modBus().post(new EntityRenderersEvent.RegisterRenderers());
            clientLoaded = true;
        }
        return new ClientHost(server, player);
    }

    /** A block-entity update packet arriving at the client. */
    public void receive(Packet<?> packet) {
        if (packet instanceof ClientboundBlockEntityDataPacket data && !data.getTag().isEmpty()) {
            BlockEntity blockEntity = minecraft.level.getBlockEntity(data.getPos());
            if (blockEntity != null && blockEntity.getType() == data.getType()) {
                blockEntity.loadWithComponents(data.getTag().copy(), server.registryAccess());
            }
        }
    }

    /** The connection closes: nothing more reaches this client. */
    public void disconnect() {
        joined = false;
        if (PacketDistributor.getLoopback() == this) {
            PacketDistributor.setLoopback(null);
        }
    }

    @Override
    public ServerPlayer serverPlayerOfClient() {
        return joined ? serverPlayer : null;
    }

    @Override
    public Player clientPlayerOf(ServerPlayer player) {
        return joined && player == serverPlayer ? minecraft.player : null;
    }

    @Override
    public Iterable<ServerPlayer> playersTrackingChunk(ServerLevel level, ChunkPos chunk) {
        return joined && level == serverPlayer.serverLevel() ? List.of(serverPlayer) : List.of();
    }

    @Override
    public RegistryFriendlyByteBuf newBuffer() {
        return new RegistryFriendlyByteBuf(Unpooled.buffer(), server.registryAccess());
    }
}
