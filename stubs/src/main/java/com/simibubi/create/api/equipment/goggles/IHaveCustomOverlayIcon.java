// Stand-in for Create's interface giving the icon of the goggle/hover overlay.
package com.simibubi.create.api.equipment.goggles;

import net.minecraft.world.item.ItemStack;

public interface IHaveCustomOverlayIcon {
    default ItemStack getIcon(boolean isPlayerSneaking) {
        return ItemStack.EMPTY;
    }
}
