// Stand-in for the game client joined to the in-process server: a Minecraft with a LocalPlayer and a
// ClientLevel kept equal to the server's level, connected by a loopback that carries payloads and
// block-entity update packets.
package host;

import io.netty.buffer.Unpooled;

import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.KeyboardInput;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.common.NeoForge;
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

    /** One client tick as the game posts it: tick start, movement input, the level's tick, tick end. */
    public void tick() {
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
        LocalPlayer player = minecraft.player;
        ((KeyboardInput) player.input).tick(player.isShiftKeyDown(), 0.3F);
        NeoForge.EVENT_BUS.post(new MovementInputUpdateEvent(player, player.input));
        minecraft.level.tick();
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }

    /** An attack, use or pick key press (keyAttack, keyUse, keyPickItem); true when a listener consumed it. */
    public boolean press(KeyMapping key, InteractionHand hand) {
        Options options = minecraft.options;
        int button = key == options.keyAttack ? 0 : key == options.keyUse ? 1 : 2;
        return NeoForge.EVENT_BUS.post(new InputEvent.InteractionKeyMappingTriggered(button, key, hand)).isCanceled();
    }

    /** One frame's camera angles: the yaw and pitch the view is drawn with. */
    public float[] cameraAngles(float partialTick) {
        ViewportEvent.ComputeCameraAngles event = NeoForge.EVENT_BUS.post(new ViewportEvent.ComputeCameraAngles(
                partialTick, minecraft.player.getYRot(), minecraft.player.getXRot(), 0));
        return new float[]{event.getYaw(), event.getPitch()};
    }

    /** Draws one block entity of the client level with its renderer; the recorded vertices come back. */
    public MultiBufferSource.BufferSource render(BlockPos pos, float partialTick) {
        MultiBufferSource.BufferSource buffers = new MultiBufferSource.BufferSource();
        minecraft.getBlockEntityRenderDispatcher().render(minecraft.level.getBlockEntity(pos), partialTick, new PoseStack(), buffers);
        return buffers;
    }

    /** Draws the HUD: the hotbar layer, then the end of the GUI pass; the recorded drawing comes back. */
    public GuiGraphics hud() {
        GuiGraphics graphics = new GuiGraphics();
        NeoForge.EVENT_BUS.post(new RenderGuiLayerEvent.Pre(graphics, VanillaGuiLayers.HOTBAR));
        NeoForge.EVENT_BUS.post(new RenderGuiLayerEvent.Post(graphics, VanillaGuiLayers.HOTBAR));
        NeoForge.EVENT_BUS.post(new RenderGuiEvent.Post(graphics));
        return graphics;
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
