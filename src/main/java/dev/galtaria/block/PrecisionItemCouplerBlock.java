package dev.galtaria.block;

import dev.galtaria.blockentity.PrecisionItemCouplerBlockEntity;
import dev.galtaria.registry.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Precision Item Coupler — macro item interface on one face of a precision space. FACING points
 * out of the host; the block entity exposes the inventory on the facing boundary cell.
 */
public final class PrecisionItemCouplerBlock extends PrecisionCouplerBlock<PrecisionItemCouplerBlockEntity> {

    public PrecisionItemCouplerBlock(final Properties properties) {
        super(properties);
    }

    @Override
    public BlockEntity newBlockEntity(final BlockPos pos, final BlockState state) {
        return new PrecisionItemCouplerBlockEntity(pos, state);
    }

    @Override
    protected BlockEntityType<PrecisionItemCouplerBlockEntity> blockEntityType() {
        return ModBlockEntities.PRECISION_ITEM_COUPLER.get();
    }

    @Override
    protected void serverTick(final Level level, final BlockPos pos, final BlockState state,
                              final PrecisionItemCouplerBlockEntity coupler) {
        PrecisionItemCouplerBlockEntity.serverTick(level, pos, state, coupler);
    }

    @Override
    protected void refreshLinkNow(final PrecisionItemCouplerBlockEntity coupler) {
        coupler.refreshLinkNow();
    }
}
