// Stand-in for Create's IRotate: a block that rotates about an axis and may have shaft ends on its faces.
package com.simibubi.create.content.kinetics.base;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockState;

public interface IRotate {
    /** True when this block has a shaft end on {@code face} that a neighbour can join. */
    boolean hasShaftTowards(LevelReader world, BlockPos pos, BlockState state, Direction face);

    Direction.Axis getRotationAxis(BlockState state);

    enum StressImpact {
        ;

        private static boolean enabled = true;

        /** False when the server runs with stress disabled (the "disableStress" setting). */
        public static boolean isEnabled() {
            return enabled;
        }

        public static void setEnabled(boolean value) {
            enabled = value;
        }
    }
}
