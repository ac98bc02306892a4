// Stand-in for Create's KineticBlock: a rotating block whose placement/removal re-propagates rotation.
package com.simibubi.create.content.kinetics.base;

import com.simibubi.create.content.equipment.wrench.IWrenchable;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public abstract class KineticBlock extends Block implements IRotate, IWrenchable {
    protected KineticBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        super.onPlace(state, level, pos, oldState, movedByPiston);
        if (level.isClientSide) {
            return;
        }
        BlockEntity be = level.getBlockEntity(pos);
        // Unlike Create, which skips re-propagation when the old and new states are kinetically
        // equivalent, this stub re-attaches on every placement.
        if (be instanceof KineticBlockEntity kinetic && !kinetic.isRemoved()) {
            // A changed state (e.g. a new axis) or a new block: join the shafts around it again.
            kinetic.attachKinetics();
        }
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        if (!level.isClientSide && !state.is(newState.getBlock())) {
            BlockEntity be = level.getBlockEntity(pos);
            if (be instanceof KineticBlockEntity kinetic) {
                kinetic.detachFromWorld();
            }
        }
        super.onRemove(state, level, pos, newState, movedByPiston);
    }
}
