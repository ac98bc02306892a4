// Stand-in for Minecraft's OverlayTexture: the overlay coordinates of a vertex (hurt/white flash).
package net.minecraft.client.renderer.texture;

public final class OverlayTexture {
    /** No overlay: u 0, v 10. */
    public static final int NO_OVERLAY = 10 << 16;

    private OverlayTexture() {
    }
}
