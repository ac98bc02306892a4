// Stand-in for Minecraft's Fluid: a fluid kind with its default FluidState.
package net.minecraft.world.level.material;

import net.minecraft.world.level.block.state.BlockState;

public abstract class Fluid {
    private final FluidState defaultState = new FluidState(this);

    public FluidState defaultFluidState() {
        return defaultState;
    }

    /** The block that stands for this fluid's state in the world. */
    protected abstract BlockState createLegacyBlock(FluidState state);
}
