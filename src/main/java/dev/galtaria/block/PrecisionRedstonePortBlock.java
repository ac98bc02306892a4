package dev.galtaria.block;

import dev.galtaria.blockentity.PrecisionRedstonePortBlockEntity;
import dev.galtaria.registry.ModBlockEntities;
import dev.ryanhcode.sable.api.block.BlockSubLevelAssemblyListener;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

import org.jetbrains.annotations.Nullable;

/**
 * Precision Redstone Port — two-way redstone interface on one face of a precision space. FACING
 * points out of the host. POWER is the signal carried out of the micro side; the block entity
 * keeps it in step with its normal output.
 */
public final class PrecisionRedstonePortBlock extends Block implements EntityBlock, BlockSubLevelAssemblyListener {

    public static final DirectionProperty FACING = BlockStateProperties.FACING;
    /**
     * The vanilla power property, limited to 0–15 by the property itself.
     */
    public static final IntegerProperty POWER = BlockStateProperties.POWER; // 0–15

    public PrecisionRedstonePortBlock(final Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.NORTH)
                .setValue(POWER, 0));
    }

    @Override
    protected void createBlockStateDefinition(final StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, POWER);
    }

    @Override
    public BlockState getStateForPlacement(final BlockPlaceContext context) {
        BlockPos target = context.getClickedPos();
        BlockPos support = target.relative(context.getClickedFace().getOpposite());

        Direction facing;
        // When the port replaces or is placed against a precision space, it faces out along the
        // clicked face. Otherwise it faces the player.
        if (context.getLevel().getBlockState(target).getBlock() instanceof PrecisionSpaceBlock
                || context.getLevel().getBlockState(support).getBlock() instanceof PrecisionSpaceBlock) {
            facing = context.getClickedFace();
        } else {
            facing = context.getNearestLookingDirection().getOpposite();
        }

        return defaultBlockState().setValue(FACING, facing);
    }

    @Override
    public BlockState rotate(final BlockState state, final Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    public BlockState mirror(final BlockState state, final Mirror mirror) {
        // Mirroring is expressed as a rotation of FACING.
        return rotate(state, mirror.getRotation(state.getValue(FACING)));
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
        // The weak signal is the same on every side, whatever the facing.
        return state.getValue(POWER);
    }

    @Override
    public int getDirectSignal(final BlockState state, final BlockGetter level,
                               final BlockPos pos, final Direction side) {
        // Strong power is given only for a side equal to FACING; every other side gets 0.
        return side == state.getValue(FACING) ? state.getValue(POWER) : 0;
    }

    @Override
    public boolean canConnectRedstone(final BlockState state, final BlockGetter level,
                                      final BlockPos pos, final Direction side) {
        // Redstone wire connects from all sides.
        return true;
    }

    // -------------------------------------------------------------------------
    // EntityBlock / BlockSubLevelAssemblyListener
    // -------------------------------------------------------------------------

    @Override
    public BlockEntity newBlockEntity(final BlockPos pos, final BlockState state) {
        return new PrecisionRedstonePortBlockEntity(pos, state);
    }

    @Override
    public @Nullable <T extends BlockEntity> BlockEntityTicker<T> getTicker(
            final Level level,
            final BlockState state,
            final BlockEntityType<T> type
    ) {
        // Only the server bridges signals. The cast inside the ticker depends on the type check.
        if (level.isClientSide || type != ModBlockEntities.PRECISION_REDSTONE_PORT.get()) {
            return null;
        }
        return (tickLevel, tickPos, tickState, blockEntity) ->
                PrecisionRedstonePortBlockEntity.serverTick(
                        tickLevel,
                        tickPos,
                        tickState,
                        (PrecisionRedstonePortBlockEntity) blockEntity
                );
    }

    @Override
    public void afterMove(final ServerLevel originLevel, final ServerLevel resultingLevel,
                          final BlockState newState, final BlockPos oldPos, final BlockPos newPos) {
        // Capability lookups cached for the old position are dropped, then the link is rebuilt
        // at the new position.
        resultingLevel.invalidateCapabilities(newPos);
        if (resultingLevel.getBlockEntity(newPos) instanceof PrecisionRedstonePortBlockEntity port) {
            port.refreshLinkNow();
        }
    }
}
