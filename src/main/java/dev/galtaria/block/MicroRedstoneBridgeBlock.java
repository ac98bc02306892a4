package dev.galtaria.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

/**
 * Redstone mode micro component bridge.
 * Invisible block that emits a redstone signal of its POWER level; the direct
 * signal is only emitted towards its facing side.
 */
public final class MicroRedstoneBridgeBlock extends Block {

    public static final DirectionProperty FACING = BlockStateProperties.FACING;
    /**
     * The vanilla power property, limited to 0–15 by the property itself.
     */
    public static final IntegerProperty POWER = BlockStateProperties.POWER; // 0–15

    public MicroRedstoneBridgeBlock(final Properties properties) {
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
    public boolean isSignalSource(final BlockState state) {
        // A bridge at power 0 reports that it is not a signal source at all.
        return state.getValue(POWER) > 0;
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
        // The strong signal goes only into the block on the FACING side, which asks from the
        // opposite side. Every other side gets 0.
        return (side == state.getValue(FACING).getOpposite()) ? state.getValue(POWER) : 0;
    }

    @Override
    public boolean canConnectRedstone(final BlockState state, final BlockGetter level,
                                      final BlockPos pos, final Direction side) {
        // Redstone wire connects from all sides, not only the facing one.
        return true;
    }

    @Override
    public RenderShape getRenderShape(final BlockState state) {
        // No model is drawn. The state and its signals still exist in the world.
        return RenderShape.INVISIBLE;
    }
}
