package dev.galtaria.block;

import net.minecraft.util.StringRepresentable;

/**
 * Active function of a Universal Precision Port.
 */
public enum PrecisionPortMode implements StringRepresentable {

    /** Rotational force via Create kinetics. */
    KINETIC("kinetic"),

    /** Item transfer. */
    ITEM("item"),

    /** Fluid transfer. */
    FLUID("fluid"),

    /** Redstone signal. */
    REDSTONE("redstone");

    /**
     * The lowercase string form of the mode. Renaming it changes what getSerializedName returns.
     */
    private final String serializedName;

    PrecisionPortMode(final String serializedName) {
        this.serializedName = serializedName;
    }

    @Override
    public String getSerializedName() {
        return serializedName;
    }

    /** Next mode in declaration order, wrapping around to the first. */
    public PrecisionPortMode next() {
        PrecisionPortMode[] modes = values();
        // The cycle follows declaration order. For example, REDSTONE is ordinal 3, and (3 + 1) % 4
        // = 0 gives KINETIC. Reordering the constants changes the cycle.
        return modes[(ordinal() + 1) % modes.length];
    }
}
