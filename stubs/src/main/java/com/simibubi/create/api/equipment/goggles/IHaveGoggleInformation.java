// Stand-in for Create's goggle-tooltip interface of block entities.
package com.simibubi.create.api.equipment.goggles;

import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

public interface IHaveGoggleInformation extends IHaveCustomOverlayIcon {
    /** Adds lines to the goggle overlay; true when something was added. */
    default boolean addToGoggleTooltip(List<Component> tooltip, boolean isPlayerSneaking) {
        return false;
    }

    /** Icon shown beside the overlay; empty means the default. */
    @Override
    default ItemStack getIcon(boolean isPlayerSneaking) {
        return ItemStack.EMPTY;
    }
}
