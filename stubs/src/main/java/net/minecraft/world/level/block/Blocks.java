// Stand-in for Minecraft's Blocks: the few game blocks the host needs, registered under minecraft ids.
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;

/**
 * These properties are thinner than the game's: stone and the hopper lack
 * requiresCorrectToolForDrops, and air and the barrier lack noLootTable.
 */
public final class Blocks {
    public static final Block AIR = register("air",
            new AirBlock(BlockBehaviour.Properties.of().replaceable().noCollission().air()));
    public static final Block STONE = register("stone",
            new Block(BlockBehaviour.Properties.of().mapColor(MapColor.STONE).strength(1.5F, 6.0F)));
    public static final Block BARRIER = register("barrier",
            new Block(BlockBehaviour.Properties.of().strength(-1.0F, 3600000.8F).noOcclusion()
                    .pushReaction(PushReaction.BLOCK)));
    public static final Block REDSTONE_WIRE = register("redstone_wire",
            new RedStoneWireBlock(BlockBehaviour.Properties.of().noCollission().strength(0.0F)
                    .pushReaction(PushReaction.DESTROY)));
    public static final Block CHEST = register("chest",
            new ChestBlock(BlockBehaviour.Properties.of().mapColor(MapColor.WOOD).strength(2.5F)
                    .sound(SoundType.WOOD)));
    public static final Block BARREL = register("barrel",
            new BarrelBlock(BlockBehaviour.Properties.of().mapColor(MapColor.WOOD).strength(2.5F)
                    .sound(SoundType.WOOD)));
    public static final Block HOPPER = register("hopper",
            new HopperBlock(BlockBehaviour.Properties.of().mapColor(MapColor.STONE).strength(3.0F, 4.8F)
                    .sound(SoundType.METAL).noOcclusion()));
    public static final Block LEVER = register("lever",
            new LeverBlock(BlockBehaviour.Properties.of().noCollission().strength(0.5F)
                    .pushReaction(PushReaction.DESTROY)));

    private Blocks() {
    }

    private static Block register(String id, Block block) {
        return Registry.register(BuiltInRegistries.BLOCK, ResourceLocation.withDefaultNamespace(id), block);
    }
}
