package dev.galtaria.kinetics;

/** Pure arithmetic for scaling native microspace source capacity. */
public final class NativeMicroSourceScalingMath {
    private NativeMicroSourceScalingMath() {}

    public enum SourceKind {
        OUTSIDE,
        IMPORTED,
        NATIVE
    }

    /** A single source with its raw and effective capacity. */
    public record ScaledSource(float signedRpm, float rawCapacity, float effectiveCapacity, SourceKind kind) {
    }

    /** Capacity breakdown for one kinetic network. */
    public record CapacityBreakdown(float rawNativeCapacity, float effectiveNativeCapacity,
                                    float importedCapacity, float totalEffectiveCapacity) {
        public static final CapacityBreakdown EMPTY = new CapacityBreakdown(0.0F, 0.0F, 0.0F, 0.0F);
    }

    public static float effectiveCapacity(float ordinaryCapacity, SourceKind kind, float multiplier) {
        float raw = sanitizeCapacity(ordinaryCapacity);
        return switch (kind) {
            case OUTSIDE, IMPORTED -> raw;
            // The multiplier can only reduce capacity. It is clamped to 0.01 to 1, and NaN or
            // infinity means no scaling.
            case NATIVE -> raw * sanitizeMultiplier(multiplier);
        };
    }

    public static ScaledSource scaleSource(float signedRpm, float ordinaryCapacity,
                                           SourceKind kind, float multiplier) {
        float raw = sanitizeCapacity(ordinaryCapacity);
        // Raw is sanitized first, so a ScaledSource never holds a negative or non-finite raw
        // capacity; RPM passes through unchanged.
        return new ScaledSource(signedRpm, raw, effectiveCapacity(raw, kind, multiplier), kind);
    }

    /**
     * Applies the multiplier only to native capacity; imported capacity is
     * added unchanged.
     */
    public static CapacityBreakdown aggregate(float rawNativeCapacity, float importedCapacity,
                                              float multiplier) {
        float nativeRaw = sanitizeCapacity(rawNativeCapacity);
        float imported = sanitizeCapacity(importedCapacity);
        float nativeEffective = nativeRaw * sanitizeMultiplier(multiplier);
        // Example: native 200, imported 50 and multiplier 0.5 give effective native 100 and a
        // total of 150.
        return new CapacityBreakdown(nativeRaw, nativeEffective, imported, imported + nativeEffective);
    }

    /**
     * Returns the capacity lost to scaling for a source of the given kind; zero
     * for imported and outside sources.
     */
    public static float unloadedCapacityCompensation(float ordinaryActualCapacity, SourceKind kind,
                                                     float multiplier) {
        float raw = sanitizeCapacity(ordinaryActualCapacity);
        // Example: 100 native at multiplier 0.25 returns 75. The result is never negative because
        // the multiplier is at most 1.
        return raw - effectiveCapacity(raw, kind, multiplier);
    }

    /** Capacity left over after the local stress demand, never negative. */
    public static float exportableCapacity(float totalEffectiveCapacity, float localStress) {
        // Stress above capacity yields zero export, never a negative value.
        return Math.max(0.0F, sanitizeCapacity(totalEffectiveCapacity) - sanitizeCapacity(localStress));
    }

    private static float sanitizeCapacity(float value) {
        // NaN, infinities and negative values all collapse to zero.
        return Float.isFinite(value) ? Math.max(0.0F, value) : 0.0F;
    }

    private static float sanitizeMultiplier(float value) {
        if (!Float.isFinite(value)) {
            return 1.0F;
        }
        return Math.max(0.01F, Math.min(1.0F, value));
    }
}
