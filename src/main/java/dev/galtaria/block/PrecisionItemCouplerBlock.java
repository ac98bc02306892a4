package dev.galtaria.block;

import dev.galtaria.blockentity.PrecisionItemCouplerBlockEntity;
import dev.galtaria.registry.ModBlockEntities;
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
 * Precision Item Coupler — macro item interface on one face of a precision space. FACING points
 * out of the host; the block entity exposes the inventory on the facing boundary cell.
 */
public final class PrecisionItemCouplerBlock extends Block implements EntityBlock, BlockSubLevelAssemblyListener {

    public static final DirectionProperty FACING = BlockStateProperties.FACING;

    public PrecisionItemCouplerBlock(final Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.NORTH));
    }

    @Override
    protected void createBlockStateDefinition(final StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override
    public BlockState getStateForPlacement(final BlockPlaceContext context) {
        BlockPos target = context.getClickedPos();
        BlockPos support = target.relative(context.getClickedFace().getOpposite());

        Direction facing;
        // When the coupler replaces or is placed against a precision space, it faces out along
        // the clicked face. Otherwise it faces the player.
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
    // EntityBlock / BlockSubLevelAssemblyListener
    // -------------------------------------------------------------------------

    @Override
    public BlockEntity newBlockEntity(final BlockPos pos, final BlockState state) {
        return new PrecisionItemCouplerBlockEntity(pos, state);
    }

    @Override
    public @Nullable <T extends BlockEntity> BlockEntityTicker<T> getTicker(
            final Level level,
            final BlockState state,
            final BlockEntityType<T> type
    ) {
        // Only the server relinks. The cast inside the ticker depends on the type check.
        if (level.isClientSide || type != ModBlockEntities.PRECISION_ITEM_COUPLER.get()) {
            return null;
        }
        return (tickLevel, tickPos, tickState, blockEntity) ->
                PrecisionItemCouplerBlockEntity.serverTick(
                        tickLevel,
                        tickPos,
                        tickState,
                        (PrecisionItemCouplerBlockEntity) blockEntity
                );
    }

    @Override
    public void afterMove(final ServerLevel originLevel, final ServerLevel resultingLevel,
                          final BlockState newState, final BlockPos oldPos, final BlockPos newPos) {
        // Capability lookups cached for the old position are dropped, then the link is rebuilt
        // at the new position.
        resultingLevel.invalidateCapabilities(newPos);
        if (resultingLevel.getBlockEntity(newPos) instanceof PrecisionItemCouplerBlockEntity coupler) {
            coupler.refreshLinkNow();
        }
    }
}
