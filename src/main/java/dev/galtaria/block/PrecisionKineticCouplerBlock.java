package dev.galtaria.block;

import com.simibubi.create.content.equipment.wrench.IWrenchable;
import com.simibubi.create.content.kinetics.base.RotatedPillarKineticBlock;
import com.simibubi.create.foundation.block.IBE;

import dev.galtaria.blockentity.PrecisionKineticCouplerBlockEntity;
import dev.galtaria.registry.ModBlockEntities;
import dev.ryanhcode.sable.api.block.BlockSubLevelAssemblyListener;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Precision Kinetic Coupler — Macro kinetic interface. Subclasses create's
 * {@link RotatedPillarKineticBlock} so it connects to Create kinetics along its axis.
 */
public final class PrecisionKineticCouplerBlock
        extends RotatedPillarKineticBlock
        implements IBE<PrecisionKineticCouplerBlockEntity>, IWrenchable, BlockSubLevelAssemblyListener {

    // AXIS provided by RotatedPillarKineticBlock — we don't redeclare it.

    public PrecisionKineticCouplerBlock(final Properties properties) {
        super(properties);
    }

    @Override
    public BlockState getStateForPlacement(final BlockPlaceContext context) {
        // ── Precision-space placement filter ────────────────────────────────────────
        // When placed inside (or against a face of) a precision_space block, the
        // kinetic coupler aligns its axis with the clicked face. Otherwise defer to
        // create's default placement.
        BlockPos clickedOrTarget = context.getClickedPos();
        // The clicked position is where the new block goes. Stepping against the clicked face
        // gives the block that was clicked on.
        BlockPos supportPos = clickedOrTarget.relative(context.getClickedFace().getOpposite());
        // Alignment applies if either the target spot or the supporting block is a precision
        // space.
        if (context.getLevel().getBlockState(clickedOrTarget).getBlock() instanceof PrecisionSpaceBlock
                || context.getLevel().getBlockState(supportPos).getBlock() instanceof PrecisionSpaceBlock) {
            // The axis follows the clicked face, e.g. clicking an east face gives axis X.
            return defaultBlockState().setValue(AXIS, context.getClickedFace().getAxis());
        }
        // Anywhere else, Create's normal placement logic picks the axis.
        return super.getStateForPlacement(context);
    }

    /**
     * Only the two faces on AXIS have a shaft. Perpendicular faces never connect.
     */
    @Override
    public boolean hasShaftTowards(final LevelReader world, final BlockPos pos,
                                   final BlockState state, final Direction face) {
        // Shaft pierces both ends of the block along its current axis.
        return face.getAxis() == state.getValue(AXIS);
    }

    @Override
    public Direction.Axis getRotationAxis(final BlockState state) {
        return state.getValue(AXIS);
    }

    // -------------------------------------------------------------------------
    // IBE / BlockSubLevelAssemblyListener
    // -------------------------------------------------------------------------

    @Override
    public Class<PrecisionKineticCouplerBlockEntity> getBlockEntityClass() {
        return PrecisionKineticCouplerBlockEntity.class;
    }

    @Override
    public BlockEntityType<? extends PrecisionKineticCouplerBlockEntity> getBlockEntityType() {
        return ModBlockEntities.PRECISION_KINETIC_COUPLER.get();
    }

    @Override
    public void afterMove(final ServerLevel originLevel, final ServerLevel resultingLevel,
                          final BlockState newState, final BlockPos oldPos, final BlockPos newPos) {
        // Looked up in the resulting level at the new position. If the block entity there is not a
        // coupler, nothing happens.
        if (resultingLevel.getBlockEntity(newPos) instanceof PrecisionKineticCouplerBlockEntity coupler) {
            // The coupler's bridge is flagged as dirty after a move.
            coupler.markBridgeDirty();
        }
    }
}
