// Stand-in for Create's item list: wrench, belt connector and the block items of AllBlocks.
package com.simibubi.create;

import com.simibubi.create.content.equipment.wrench.WrenchItem;
import com.simibubi.create.content.kinetics.belt.item.BeltConnectorItem;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;

public final class AllItems {
    public static final WrenchItem WRENCH = register("wrench", new WrenchItem(new Item.Properties().stacksTo(1)));
    public static final BeltConnectorItem BELT_CONNECTOR = register("belt_connector", new BeltConnectorItem(new Item.Properties()));

    static {
        // The millstone, crushing wheel, mechanical press and mechanical mixer get no block item
        // in this stub, although Create gives each of them one.
        blockItem(AllBlocks.SHAFT);
        blockItem(AllBlocks.COGWHEEL);
        blockItem(AllBlocks.LARGE_COGWHEEL);
        blockItem(AllBlocks.ANDESITE_ENCASED_COGWHEEL);
        blockItem(AllBlocks.GEARBOX);
        blockItem(AllBlocks.CLUTCH);
        blockItem(AllBlocks.GEARSHIFT);
        blockItem(AllBlocks.CREATIVE_MOTOR);
        blockItem(AllBlocks.FLUID_PIPE);
        blockItem(AllBlocks.REDSTONE_LINK);
    }

    private AllItems() {
    }

    private static <T extends Item> T register(String name, T item) {
        Registry.register(BuiltInRegistries.ITEM, Create.asResource(name), item);
        return item;
    }

    private static void blockItem(AllBlocks.BlockEntry<?> entry) {
        register(entry.getId().getPath(), new BlockItem(entry.get(), new Item.Properties()));
    }

    /** Forces the registration above. */
    public static void register() {
    }
}
