// Stand-in for Minecraft's Fluids: the fluid kinds the host knows (only EMPTY is needed).
package net.minecraft.world.level.material;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public final class Fluids {
    public static final Fluid EMPTY = new Fluid() {
        @Override
        protected BlockState createLegacyBlock(FluidState state) {
            return Blocks.AIR.defaultBlockState();
        }

        @Override
        public boolean isEmpty() {
            return true;
        }
    };

    private Fluids() {
    }
}
