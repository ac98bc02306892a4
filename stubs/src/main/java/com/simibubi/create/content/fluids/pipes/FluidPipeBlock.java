// Stand-in for Create's fluid pipe: six connection properties; a pipe opens towards neighbouring pipes, else along the clicked face's axis.
package com.simibubi.create.content.fluids.pipes;

import com.simibubi.create.AllBlockEntityTypes;
import com.simibubi.create.content.equipment.wrench.IWrenchable;
import com.simibubi.create.foundation.block.IBE;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

/**
 * Unlike Create's fluid pipe, this stub has no waterlogged property.
 */
public class FluidPipeBlock extends Block implements IBE<FluidPipeBlockEntity>, IWrenchable {
    public static final Map<Direction, BooleanProperty> PROPERTY_BY_DIRECTION = Map.of(
            Direction.NORTH, BlockStateProperties.NORTH,
            Direction.EAST, BlockStateProperties.EAST,
            Direction.SOUTH, BlockStateProperties.SOUTH,
            Direction.WEST, BlockStateProperties.WEST,
            Direction.UP, BlockStateProperties.UP,
            Direction.DOWN, BlockStateProperties.DOWN);

    public FluidPipeBlock(Properties properties) {
        super(properties);
        BlockState state = defaultBlockState();
        for (BooleanProperty property : PROPERTY_BY_DIRECTION.values()) {
            state = state.setValue(property, false);
        }
        registerDefaultState(state);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        for (Direction d : Direction.values()) {
            builder.add(PROPERTY_BY_DIRECTION.get(d));
        }
    }

    public static boolean isPipe(BlockState state) {
        return state.getBlock() instanceof FluidPipeBlock;
    }

    public static boolean isOpenAt(BlockState state, Direction direction) {
        BooleanProperty property = PROPERTY_BY_DIRECTION.get(direction);
        return state.hasProperty(property) && state.getValue(property);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        Level level = context.getLevel();
        BlockPos pos = context.getClickedPos();
        BlockState state = defaultBlockState();
        boolean any = false;
        // Only neighbouring pipes count here; Create's pipe also opens towards neighbouring blocks
        // that hold fluid.
        for (Direction d : Direction.values()) {
            if (isPipe(level.getBlockState(pos.relative(d)))) {
                state = state.setValue(PROPERTY_BY_DIRECTION.get(d), true);
                any = true;
            }
        }
        if (!any) {
            Direction face = context.getClickedFace();
            state = state.setValue(PROPERTY_BY_DIRECTION.get(face), true)
                    .setValue(PROPERTY_BY_DIRECTION.get(face.getOpposite()), true);
        }
        return state;
    }

    /** A new pipe opens the neighbouring pipes towards itself. */
    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean isMoving) {
        super.onPlace(state, level, pos, oldState, isMoving);
        if (level.isClientSide || oldState.is(this)) {
            return;
        }
        // Connections are set only here and at placement, with no shape update, so neighbours stay
        // open after a pipe beside them is removed; Create's pipe rechecks its sides when
        // neighbours change.
        for (Direction d : Direction.values()) {
            BlockPos other = pos.relative(d);
            BlockState neighbour = level.getBlockState(other);
            if (isPipe(neighbour) && !isOpenAt(neighbour, d.getOpposite())) {
                level.setBlock(other, neighbour.setValue(PROPERTY_BY_DIRECTION.get(d.getOpposite()), true), Block.UPDATE_CLIENTS);
            }
        }
    }

    @Override
    public Class<FluidPipeBlockEntity> getBlockEntityClass() {
        return FluidPipeBlockEntity.class;
    }

    @Override
    public BlockEntityType<? extends FluidPipeBlockEntity> getBlockEntityType() {
        return AllBlockEntityTypes.FLUID_PIPE;
    }
}
