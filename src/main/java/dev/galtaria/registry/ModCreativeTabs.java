/*
 * Registers a single creative mode tab, titled by a translation key, that shows the precision
 * space item as its icon and lists eight of the mod's items.
 */
package dev.galtaria.registry;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModCreativeTabs {
    public static final DeferredRegister<CreativeModeTab> TABS =
            DeferredRegister.create(Registries.CREATIVE_MODE_TAB, "galtaria");

    /**
     * The icon is a supplier, so the item is looked up only when the tab needs it, after
     * registration.
     */
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> MAIN =
            TABS.register("main", () -> CreativeModeTab.builder()
                    .title(Component.translatable("itemGroup.galtaria.main"))
                    .icon(() -> new ItemStack(ModItems.PRECISION_SPACE_ITEM.get()))
                    .displayItems((parameters, output) -> {
                        // Items appear in the tab in the order they are accepted; an item not
                        // listed here does not appear in this tab.
                        output.accept(ModItems.PRECISION_SPACE_ITEM.get());
                        output.accept(ModItems.ENGINEERING_TOOL.get());
                        output.accept(ModItems.ENGINEERS_CALIPER.get());
                        output.accept(ModItems.PRECISION_KINETIC_COUPLER_ITEM.get());
                        output.accept(ModItems.PRECISION_ITEM_COUPLER_ITEM.get());
                        output.accept(ModItems.PRECISION_FLUID_COUPLER_ITEM.get());
                        output.accept(ModItems.PRECISION_REDSTONE_PORT_ITEM.get());
                        output.accept(ModItems.UNIVERSAL_PRECISION_PORT_ITEM.get());
                    })
                    .build());

    private ModCreativeTabs() {
    }

    /**
     * Attach to the mod event bus so the tab is registered.
     */
    public static void register(IEventBus bus) {
        TABS.register(bus);
    }
}
