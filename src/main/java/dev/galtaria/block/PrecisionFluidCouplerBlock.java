package dev.galtaria.block;

import dev.galtaria.blockentity.PrecisionFluidCouplerBlockEntity;
import dev.galtaria.registry.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Precision Fluid Coupler — macro fluid interface on one face of a precision space. FACING points
 * out of the host; the block entity exposes the fluid handler on the facing boundary cell.
 */
public final class PrecisionFluidCouplerBlock extends PrecisionCouplerBlock<PrecisionFluidCouplerBlockEntity> {

    public PrecisionFluidCouplerBlock(final Properties properties) {
        super(properties);
    }

    @Override
    public BlockEntity newBlockEntity(final BlockPos pos, final BlockState state) {
        return new PrecisionFluidCouplerBlockEntity(pos, state);
    }

    @Override
    protected BlockEntityType<PrecisionFluidCouplerBlockEntity> blockEntityType() {
        return ModBlockEntities.PRECISION_FLUID_COUPLER.get();
    }

    @Override
    protected void serverTick(final Level level, final BlockPos pos, final BlockState state,
                              final PrecisionFluidCouplerBlockEntity coupler) {
        PrecisionFluidCouplerBlockEntity.serverTick(level, pos, state, coupler);
    }

    @Override
    protected void refreshLinkNow(final PrecisionFluidCouplerBlockEntity coupler) {
        coupler.refreshLinkNow();
    }
}
