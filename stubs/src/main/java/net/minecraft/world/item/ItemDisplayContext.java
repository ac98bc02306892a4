// Stand-in for Minecraft's ItemDisplayContext: how an item model is being shown.
package net.minecraft.world.item;

public enum ItemDisplayContext {
    NONE,
    FIXED
}
