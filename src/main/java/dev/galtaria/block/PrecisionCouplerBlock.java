package dev.galtaria.block;

import dev.ryanhcode.sable.api.block.BlockSubLevelAssemblyListener;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.context.BlockPlaceContext;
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

import org.jetbrains.annotations.Nullable;

/**
 * An item, fluid or redstone interface on one face of a precision space. FACING points out of the
 * host; the block entity links to the facing boundary cell, relinks on the server tick and after a
 * Sable move.
 */
public abstract class PrecisionCouplerBlock<E extends BlockEntity> extends Block
        implements EntityBlock, BlockSubLevelAssemblyListener {

    public static final DirectionProperty FACING = BlockStateProperties.FACING;

    protected PrecisionCouplerBlock(final Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.NORTH));
    }

    protected abstract BlockEntityType<E> blockEntityType();

    protected abstract void serverTick(Level level, BlockPos pos, BlockState state, E blockEntity);

    protected abstract void refreshLinkNow(E blockEntity);

    @Override
    protected void createBlockStateDefinition(final StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override
    public BlockState getStateForPlacement(final BlockPlaceContext context) {
        BlockPos target = context.getClickedPos();
        BlockPos support = target.relative(context.getClickedFace().getOpposite());

        Direction facing;
        // When the block replaces or is placed against a precision space, it faces out along the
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

    @Override
    @SuppressWarnings("unchecked")
    public @Nullable <T extends BlockEntity> BlockEntityTicker<T> getTicker(
            final Level level,
            final BlockState state,
            final BlockEntityType<T> type
    ) {
        // Only the server relinks. The cast inside the ticker depends on the type check.
        if (level.isClientSide || type != blockEntityType()) {
            return null;
        }
        return (tickLevel, tickPos, tickState, blockEntity) ->
                serverTick(tickLevel, tickPos, tickState, (E) blockEntity);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void afterMove(final ServerLevel originLevel, final ServerLevel resultingLevel,
                          final BlockState newState, final BlockPos oldPos, final BlockPos newPos) {
        // Capability lookups cached for the old position are dropped, then the link is rebuilt
        // at the new position.
        resultingLevel.invalidateCapabilities(newPos);
        BlockEntity blockEntity = resultingLevel.getBlockEntity(newPos);
        if (blockEntity != null && blockEntity.getType() == blockEntityType()) {
            refreshLinkNow((E) blockEntity);
        }
    }
}
