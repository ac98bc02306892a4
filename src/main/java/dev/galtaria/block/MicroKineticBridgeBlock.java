package dev.galtaria.block;

import com.simibubi.create.content.kinetics.base.RotatedPillarKineticBlock;
import com.simibubi.create.foundation.block.IBE;

import dev.galtaria.blockentity.MicroKineticBridgeBlockEntity;
import dev.galtaria.registry.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Kinetic mode micro component bridge. Invisible shaft placed in the backend shell next to a
 * boundary cell; MicrospaceManager sets its AXIS to the coupler face's axis. Its block entity is
 * ticked through IBE like any other Create kinetic block.
 */
public final class MicroKineticBridgeBlock
        extends RotatedPillarKineticBlock
        implements IBE<MicroKineticBridgeBlockEntity> {

    public MicroKineticBridgeBlock(final Properties properties) {
        super(properties);
    }

    /**
     * Only the two faces on AXIS have a shaft. Perpendicular faces never connect.
     */
    @Override
    public boolean hasShaftTowards(final LevelReader world, final BlockPos pos,
                                   final BlockState state, final Direction face) {
        return face.getAxis() == state.getValue(AXIS);
    }

    @Override
    public Direction.Axis getRotationAxis(final BlockState state) {
        return state.getValue(AXIS);
    }

    @Override
    public RenderShape getRenderShape(final BlockState state) {
        // No model is drawn. The state and its kinetics still exist in the world.
        return RenderShape.INVISIBLE;
    }

    // -------------------------------------------------------------------------
    // IBE
    // -------------------------------------------------------------------------

    @Override
    public Class<MicroKineticBridgeBlockEntity> getBlockEntityClass() {
        return MicroKineticBridgeBlockEntity.class;
    }

    @Override
    public BlockEntityType<? extends MicroKineticBridgeBlockEntity> getBlockEntityType() {
        return ModBlockEntities.MICRO_KINETIC_BRIDGE.get();
    }
}
