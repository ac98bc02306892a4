// Stand-in for Create's GeneratingKineticBlockEntity: a kinetic block that generates its own speed and capacity.
package com.simibubi.create.content.kinetics.base;

import com.simibubi.create.content.kinetics.RotationPropagator;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public abstract class GeneratingKineticBlockEntity extends KineticBlockEntity {
    protected GeneratingKineticBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /** A generator feeds its network while it generates a non-zero speed. */
    @Override
    public boolean isSource() {
        return getGeneratedSpeed() != 0;
    }

    /** Re-propagates rotation after the generated speed (or capacity) changed. */
    public void updateGeneratedRotation() {
        if (level == null || level.isClientSide) {
            return;
        }
        updateSpeed = false;
        RotationPropagator.handleAdded(level, worldPosition, this);
    }
}
