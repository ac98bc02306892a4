// Stand-in for Minecraft's Mth: small math helpers.
package net.minecraft.util;

/**
 * Static helpers for clamping, wrapping angles into [-180, 180), flooring and linear
 * interpolation; the class cannot be instantiated.
 */
public final class Mth {
    private Mth() {}

    public static int clamp(int value, int min, int max) { return Math.min(Math.max(value, min), max); }

    public static float clamp(float value, float min, float max) { return value < min ? min : Math.min(value, max); }

    public static double clamp(double value, double min, double max) { return value < min ? min : Math.min(value, max); }

    /** Wraps an angle in degrees into [-180, 180). */
    public static float wrapDegrees(float degrees) {
        float d = degrees % 360.0F;
        if (d >= 180.0F) d -= 360.0F;
        if (d < -180.0F) d += 360.0F;
        return d;
    }

    public static int floor(double v) { return (int) Math.floor(v); }

    public static float lerp(float t, float a, float b) { return a + t * (b - a); }
}
