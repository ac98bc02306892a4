/*
 * Registers the mod's items under the "galtaria" namespace through a NeoForge deferred item
 * register. Each field holds a supplier that runs only once the register fires on the mod event
 * bus, so `register` must be called during mod setup.
 */
package dev.galtaria.registry;

import dev.galtaria.item.PrecisionSpaceItem;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModItems {

    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("galtaria");

    /**
     * The block is fetched inside the supplier rather than at field initialization, because the
     * block registry entry is not yet populated when this class loads; the item is capped at one
     * per stack.
     */
    public static final DeferredItem<PrecisionSpaceItem> PRECISION_SPACE_ITEM = ITEMS.register(
        "precision_engineering_space",
        () -> new PrecisionSpaceItem(ModBlocks.PRECISION_SPACE.get(), new Item.Properties().stacksTo(1))
    );

    /**
     * `registerSimpleBlockItem` builds a plain `BlockItem` with default properties for the given
     * block holder.
     */
    public static final DeferredItem<BlockItem> PRECISION_KINETIC_COUPLER_ITEM = ITEMS.registerSimpleBlockItem(
        "precision_kinetic_coupler",
        ModBlocks.PRECISION_KINETIC_COUPLER
    );

    public static final DeferredItem<BlockItem> PRECISION_ITEM_COUPLER_ITEM = ITEMS.registerSimpleBlockItem(
        "precision_item_coupler",
        ModBlocks.PRECISION_ITEM_COUPLER
    );

    public static final DeferredItem<BlockItem> PRECISION_FLUID_COUPLER_ITEM = ITEMS.registerSimpleBlockItem(
        "precision_fluid_coupler",
        ModBlocks.PRECISION_FLUID_COUPLER
    );

    public static final DeferredItem<BlockItem> PRECISION_REDSTONE_PORT_ITEM = ITEMS.registerSimpleBlockItem(
        "precision_redstone_port",
        ModBlocks.PRECISION_REDSTONE_PORT
    );

    public static final DeferredItem<BlockItem> UNIVERSAL_PRECISION_PORT_ITEM = ITEMS.registerSimpleBlockItem(
        "universal_precision_port",
        ModBlocks.UNIVERSAL_PRECISION_PORT
    );

    /**
     * A plain item with no custom behavior, stack size one.
     */
    public static final DeferredItem<Item> ENGINEERING_TOOL = ITEMS.register(
        "engineering_tool",
        () -> new Item(new Item.Properties().stacksTo(1))
    );

    public static final DeferredItem<Item> ENGINEERS_CALIPER = ITEMS.register(
        "engineers_caliper",
        () -> new Item(new Item.Properties().stacksTo(1))
    );

    private ModItems() {
    }

    /**
     * Without this call none of these holders is ever bound.
     */
    public static void register(IEventBus modEventBus) {
        ITEMS.register(modEventBus);
    }
}
