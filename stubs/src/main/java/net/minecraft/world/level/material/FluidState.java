// Stand-in for Minecraft's FluidState: the fluid in a block space (empty for every host block).
package net.minecraft.world.level.material;

import net.minecraft.world.level.block.state.BlockState;

public final class FluidState {
    private final Fluid type;

    FluidState(Fluid type) {
        this.type = type;
    }

    public BlockState createLegacyBlock() {
        return type.createLegacyBlock(this);
    }
}
