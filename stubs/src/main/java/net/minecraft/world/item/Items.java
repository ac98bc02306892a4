// Stand-in for Minecraft's Items: the item constants the host needs (AIR backs the empty stack) and the game blocks' items.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public final class Items {
    /**
     * AIR is not put in the item registry here, unlike Minecraft, where it is registered as
     * minecraft:air.
     */
    public static final Item AIR = new Item(new Item.Properties());
    public static final Item STONE = blockItem("stone", Blocks.STONE);
    public static final Item CHEST = blockItem("chest", Blocks.CHEST);
    public static final Item BARREL = blockItem("barrel", Blocks.BARREL);
    public static final Item HOPPER = blockItem("hopper", Blocks.HOPPER);
    public static final Item LEVER = blockItem("lever", Blocks.LEVER);
    public static final Item IRON_INGOT = register("iron_ingot", new Item(new Item.Properties()));

    private Items() {
    }

    private static Item blockItem(String id, Block block) {
        return register(id, new BlockItem(block, new Item.Properties()));
    }

    private static Item register(String id, Item item) {
        return Registry.register(BuiltInRegistries.ITEM, ResourceLocation.withDefaultNamespace(id), item);
    }
}
