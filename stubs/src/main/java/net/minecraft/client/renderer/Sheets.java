// Stand-in for Minecraft's Sheets: the texture atlases some renderers draw from.
package net.minecraft.client.renderer;

import net.minecraft.resources.ResourceLocation;

public final class Sheets {
    public static final ResourceLocation CHEST_SHEET = ResourceLocation.withDefaultNamespace("textures/atlas/chest.png");

    private Sheets() {
    }
}
