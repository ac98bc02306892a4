// Stand-in for Create's belt connector: click a shaft, then a parallel shaft in line with it, to lay a belt between them.
package com.simibubi.create.content.kinetics.belt.item;

import com.simibubi.create.AllBlocks;
import com.simibubi.create.content.kinetics.belt.BeltBlock;
import com.simibubi.create.content.kinetics.simpleRelays.ShaftBlock;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

public class BeltConnectorItem extends BlockItem {
    /**
     * Create reads the maximum belt length from its server config; here it is fixed at 20.
     */
    public static final int MAX_LENGTH = 20;
    /**
     * Create keeps the first clicked shaft on the held stack; this stub keeps it per player in a
     * map on the item.
     */
    private final Map<UUID, BlockPos> firstShaft = new HashMap<>();

    public BeltConnectorItem(Properties properties) {
        super(AllBlocks.BELT.get(), properties);
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        Level level = context.getLevel();
        BlockPos pos = context.getClickedPos();
        Player player = context.getPlayer();
        BlockState state = level.getBlockState(pos);
        if (player == null || !(state.getBlock() instanceof ShaftBlock) || state.getValue(BlockStateProperties.AXIS) == Direction.Axis.Y) {
            return InteractionResult.PASS;
        }
        if (level.isClientSide) {
            return InteractionResult.SUCCESS;
        }
        BlockPos first = firstShaft.remove(player.getUUID());
        if (first == null || first.equals(pos)) {
            firstShaft.put(player.getUUID(), pos.immutable());
            return InteractionResult.SUCCESS;
        }
        Direction.Axis axis = state.getValue(BlockStateProperties.AXIS);
        BlockState firstState = level.getBlockState(first);
        Direction.Axis along = axis == Direction.Axis.X ? Direction.Axis.Z : Direction.Axis.X;
        int dx = pos.getX() - first.getX();
        int dz = pos.getZ() - first.getZ();
        int length = Math.abs(along == Direction.Axis.X ? dx : dz) + 1;
        // Only flat, straight runs pass here; Create also lays sloped and vertical belts between
        // shafts at different heights.
        boolean inLine = pos.getY() == first.getY() && (along == Direction.Axis.X ? dz == 0 : dx == 0);
        if (!(firstState.getBlock() instanceof ShaftBlock) || firstState.getValue(BlockStateProperties.AXIS) != axis
                || !inLine || length > MAX_LENGTH) {
            return InteractionResult.FAIL;
        }
        Direction facing = Direction.get(
                (along == Direction.Axis.X ? dx : dz) > 0 ? Direction.AxisDirection.POSITIVE : Direction.AxisDirection.NEGATIVE, along);
        BlockState belt = AllBlocks.BELT.getDefaultState().setValue(BeltBlock.HORIZONTAL_FACING, facing);
        for (int i = 0; i < length; i++) {
            BlockPos at = first.relative(facing, i);
            BlockState existing = level.getBlockState(at);
            if (i > 0 && i < length - 1 && !existing.isAir()) {
                return InteractionResult.FAIL;
            }
        }
        for (int i = 0; i < length; i++) {
            level.setBlock(first.relative(facing, i), belt, Block.UPDATE_ALL);
        }
        if (!player.isCreative()) {
            context.getItemInHand().shrink(1);
        }
        return InteractionResult.SUCCESS;
    }
}
