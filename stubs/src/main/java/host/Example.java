// Stand-in for starting the game: loads the mod, runs a world for a few ticks with a player and a client in it, and stops.
package host;

import java.nio.file.Path;
import java.nio.file.Paths;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public final class Example {
    private Example() {
    }

    public static void main(String[] args) {
        Path world = Paths.get(args.length > 0 ? args[0] : "run/world");
        GameHost.loadMods();
        System.out.println("mods: " + GameHost.mods().stream().map(m -> m.getModId()).toList());
        System.out.println("blocks: " + BuiltInRegistries.BLOCK.keySet().stream().filter(k -> !k.getNamespace().equals("minecraft")).toList());
        System.out.println("items: " + BuiltInRegistries.ITEM.keySet().stream().filter(k -> !k.getNamespace().equals("minecraft")).toList());
        System.out.println("block entity types: " + BuiltInRegistries.BLOCK_ENTITY_TYPE.keySet());
        System.out.println("creative tabs: " + BuiltInRegistries.CREATIVE_MODE_TAB.keySet());
        System.out.println("payloads: " + NetworkRegistry.getAll().stream().map(r -> r.type().id()).toList());
        System.out.println("ticket controllers: " + GameHost.tickets().getControllers().size());

        MinecraftServer server = GameHost.startServer(world);
        ServerPlayer player = GameHost.join(server, new BlockPos(0, 1, 0));
        // The player places the first item of the creative tab on the ground in front of them.
        Item first = BuiltInRegistries.ITEM.get(net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("galtaria", "precision_engineering_space"));
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(first));
        BlockPos ground = new BlockPos(2, 0, 0);
        server.overworld().setBlock(ground, Blocks.STONE.defaultBlockState(), 3);
        GameHost.useItemOn(player, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(ground).add(0, 0.5, 0), Direction.UP, ground, false));
        // Twenty ticks is one second at the game's rate of 20 ticks per second, but GameHost.tick
        // runs them back to back without waiting.
        GameHost.tick(server, 20);
        System.out.println("placed at " + ground.above() + ": " + server.overworld().getBlockState(ground.above()));
        // A client joins the running server through the loopback and sees the same block and its renderer.
        ClientHost client = ClientHost.start(server, player);
        var seen = client.minecraft.level.getBlockEntity(ground.above());
        System.out.println("client sees " + client.minecraft.level.getBlockState(ground.above()) + " drawn by "
                + client.minecraft.getBlockEntityRenderDispatcher().getRenderer(seen).getClass().getSimpleName());
        client.disconnect();
        System.out.println("ticks: " + server.getTickCount());
        GameHost.stopServer(server);
        System.out.println("stopped; world saved in " + world.toAbsolutePath());
    }
}
