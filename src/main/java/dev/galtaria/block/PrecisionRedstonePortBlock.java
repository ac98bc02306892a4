/*
 * Redstone port block for one face of a precision space, built on the shared coupler base. It adds
 * a POWER state (0 to 15) and gives it out as its redstone signal. The block entity keeps POWER up
 * to date. The base class calls the block entity's static server tick every server tick and calls
 * refreshLinkNow after a Sable move.
 */
package dev.galtaria.block;

import dev.galtaria.blockentity.PrecisionRedstonePortBlockEntity;
import dev.galtaria.registry.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

/**
 * Precision Redstone Port — two-way redstone interface on one face of a precision space. FACING
 * points out of the host. POWER is the signal carried out of the micro side; the block entity
 * keeps it in step with its normal output.
 */
public final class PrecisionRedstonePortBlock extends PrecisionCouplerBlock<PrecisionRedstonePortBlockEntity> {

    public static final IntegerProperty POWER = BlockStateProperties.POWER;

    public PrecisionRedstonePortBlock(final Properties properties) {
        super(properties);
        // Starts from the base default state, where FACING is already NORTH, so the default
        // carries both properties with POWER at 0.
        registerDefaultState(defaultBlockState().setValue(POWER, 0));
    }

    @Override
    protected void createBlockStateDefinition(final StateDefinition.Builder<Block, BlockState> builder) {
        // This replaces the base definition, so FACING must be listed again. The base constructor
        // sets FACING on the default state and would fail if FACING were missing.
        builder.add(FACING, POWER);
    }

    // -------------------------------------------------------------------------
    // Redstone
    // -------------------------------------------------------------------------

    @Override
    public boolean isSignalSource(final BlockState state) {
        return true;
    }

    @Override
    public int getSignal(final BlockState state, final BlockGetter level,
                         final BlockPos pos, final Direction side) {
        // The weak signal is the same on every side: with POWER 7, a query from any direction
        // reads 7.
        return state.getValue(POWER);
    }

    @Override
    public int getDirectSignal(final BlockState state, final BlockGetter level,
                               final BlockPos pos, final Direction side) {
        // The strong signal is given only when the queried side equals FACING. With FACING east
        // and POWER 9, side east reads 9 and every other side reads 0.
        return side == state.getValue(FACING) ? state.getValue(POWER) : 0;
    }

    @Override
    public boolean canConnectRedstone(final BlockState state, final BlockGetter level,
                                      final BlockPos pos, final Direction side) {
        // Redstone wire connects from all sides.
        return true;
    }

    @Override
    public BlockEntity newBlockEntity(final BlockPos pos, final BlockState state) {
        return new PrecisionRedstonePortBlockEntity(pos, state);
    }

    @Override
    protected BlockEntityType<PrecisionRedstonePortBlockEntity> blockEntityType() {
        // The base getTicker and afterMove compare the block entity's type to this one by identity
        // before casting.
        return ModBlockEntities.PRECISION_REDSTONE_PORT.get();
    }

    @Override
    protected void serverTick(final Level level, final BlockPos pos, final BlockState state,
                              final PrecisionRedstonePortBlockEntity port) {
        PrecisionRedstonePortBlockEntity.serverTick(level, pos, state, port);
    }

    @Override
    protected void refreshLinkNow(final PrecisionRedstonePortBlockEntity port) {
        port.refreshLinkNow();
    }
}
