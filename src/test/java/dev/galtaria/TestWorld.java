package dev.galtaria;

import dev.galtaria.blockentity.PrecisionSpaceBlockEntity;
import dev.galtaria.registry.ModItems;

import host.GameHost;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/** The mod booted by the example host, a running world in a folder and one player in it. */
public final class TestWorld implements AutoCloseable {
    public final Path folder;
    public MinecraftServer server;
    public ServerLevel level;
    public ServerPlayer player;

    public TestWorld(Path folder) {
        this.folder = folder;
        start();
    }

    private void start() {
        server = GameHost.startServer(folder);
        level = server.overworld();
        player = GameHost.join(server, BlockPos.ZERO);
    }

    /** Stops the server (saving the world) and starts a new one on the same folder. */
    public void restart() {
        GameHost.stopServer(server);
        start();
    }

    @Override
    public void close() {
        if (!server.isStopped()) {
            GameHost.stopServer(server);
        }
    }

    public void tick(int ticks) {
        GameHost.tick(server, ticks);
    }

    /** The item entities lying in the level. */
    public List<ItemEntity> items() {
        List<ItemEntity> items = new ArrayList<>();
        for (Entity entity : level.getAllEntities()) {
            if (entity instanceof ItemEntity item) {
                items.add(item);
            }
        }
        return items;
    }

    public ItemStack hold(Item item, int count) {
        ItemStack stack = new ItemStack(item, count);
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        return stack;
    }

    /** Places a precision space with its item on stone, as a player does; the space stands at {@code pos}. */
    public PrecisionSpaceBlockEntity placeSpace(BlockPos pos) {
        return placeSpace(pos, new ItemStack(ModItems.PRECISION_SPACE_ITEM.get()));
    }

    /** The same with a given precision space stack (e.g. one carrying a picked-up space). */
    public PrecisionSpaceBlockEntity placeSpace(BlockPos pos, ItemStack spaceStack) {
        placeOnGround(pos, spaceStack, new Vec3(0, 1.5, 0));
        return (PrecisionSpaceBlockEntity) level.getBlockEntity(pos);
    }

    /** Puts stone under {@code pos} and, with the eye {@code eyeOffset} from its top face, uses {@code stack} on that face. */
    public void placeOnGround(BlockPos pos, ItemStack stack, Vec3 eyeOffset) {
        level.setBlock(pos.below(), Blocks.STONE.defaultBlockState(), 3);
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        Vec3 top = Vec3.atCenterOf(pos.below()).add(0, 0.5, 0);
        aim(top.add(eyeOffset), top);
        click(pos.below(), Direction.UP, top);
    }

    /** Puts the player's eye at {@code eye}, looking at {@code target}. */
    public void aim(Vec3 eye, Vec3 target) {
        aim(player, eye, target);
    }

    /** The same for any player (e.g. a client's LocalPlayer). */
    public static void aim(net.minecraft.world.entity.player.Player who, Vec3 eye, Vec3 target) {
        Vec3 look = target.subtract(eye).normalize();
        who.setPos(eye.x, eye.y - who.getEyeHeight(), eye.z);
        who.setXRot((float) Math.toDegrees(-Math.asin(look.y)));
        who.setYRot((float) Math.toDegrees(Math.atan2(-look.x, look.z)));
    }

    /** The world point at the centre of a cell's face {@code face} (cell coordinates 0-6 inside the host). */
    public static Vec3 cellFace(BlockPos host, int x, int y, int z, Direction face) {
        Vec3 centre = new Vec3(x + 0.5, y + 0.5, z + 0.5).add(Vec3.atLowerCornerOf(face.getNormal()).scale(0.5));
        return Vec3.atLowerCornerOf(host).add(centre.scale(1.0 / 7.0));
    }

    /** Looks at a cell's face from 1.5 blocks out and right-clicks the host there with the main hand. */
    public InteractionResult useOnCell(BlockPos host, int x, int y, int z, Direction face) {
        Vec3 target = cellFace(host, x, y, z, face);
        aim(target.add(Vec3.atLowerCornerOf(face.getNormal()).scale(1.5)), target);
        return click(host, face, target);
    }

    public InteractionResult click(BlockPos pos, Direction face, Vec3 hit) {
        return GameHost.useItemOn(player, InteractionHand.MAIN_HAND, new BlockHitResult(hit, face, pos, false));
    }

    /** A client payload as the loopback delivers it: encoded and decoded with its codec, handled with this player. */
    @SuppressWarnings("unchecked")
    public <T extends net.minecraft.network.protocol.common.custom.CustomPacketPayload> void sendToServer(T payload) {
        var registration = (net.neoforged.neoforge.network.registration.NetworkRegistry.PayloadRegistration<T>)
                net.neoforged.neoforge.network.registration.NetworkRegistry.get(payload.type().id());
        var buffer = new net.minecraft.network.RegistryFriendlyByteBuf(io.netty.buffer.Unpooled.buffer(), server.registryAccess());
        registration.codec().encode(buffer, payload);
        T decoded = registration.codec().decode(buffer);
        registration.handler().handle(decoded, new net.neoforged.neoforge.network.handling.IPayloadContext() {
            public net.minecraft.world.entity.player.Player player() { return player; }
            public java.util.concurrent.CompletableFuture<Void> enqueueWork(Runnable task) {
                task.run();
                return java.util.concurrent.CompletableFuture.completedFuture(null);
            }
        });
    }
}
