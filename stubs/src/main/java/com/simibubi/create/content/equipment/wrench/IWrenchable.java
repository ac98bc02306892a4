// Stand-in for Create's IWrenchable: blocks the wrench turns (click) or picks up (sneak-click).
package com.simibubi.create.content.equipment.wrench;

import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

public interface IWrenchable {
    /** Turns the block a quarter turn about the clicked face. */
    default InteractionResult onWrenched(BlockState state, UseOnContext context) {
        Level level = context.getLevel();
        BlockPos pos = context.getClickedPos();
        BlockState rotated = getRotatedBlockState(state, context.getClickedFace());
        // Create's version returns PASS only when the turned state cannot survive there, and
        // otherwise succeeds and plays a rotate sound; this stub skips the survival check and the
        // sound, and passes when the state is unchanged.
        if (rotated.equals(state)) {
            return InteractionResult.PASS;
        }
        if (!level.isClientSide) {
            level.setBlock(pos, rotated, Block.UPDATE_ALL);
            BlockEntity be = level.getBlockEntity(pos);
            if (be instanceof KineticBlockEntity kinetic) {
                kinetic.attachKinetics();
            }
        }
        return InteractionResult.SUCCESS;
    }

    /** Picks the block up into the player's inventory. */
    default InteractionResult onSneakWrenched(BlockState state, UseOnContext context) {
        Level level = context.getLevel();
        BlockPos pos = context.getClickedPos();
        Player player = context.getPlayer();
        if (!level.isClientSide) {
            if (player != null && !player.isCreative()) {
                // Create's wrench hands over the block's loot-table drops and plays a removal
                // sound; this stub gives only one item of the block itself, silently.
                ItemStack drop = new ItemStack(state.getBlock().asItem());
                if (!drop.isEmpty()) {
                    player.getInventory().add(drop);
                }
            }
            level.removeBlock(pos, false);
        }
        return InteractionResult.SUCCESS;
    }

    /** The state turned a quarter turn about the axis of {@code targetedFace}. */
    default BlockState getRotatedBlockState(BlockState originalState, Direction targetedFace) {
        Direction.Axis about = targetedFace.getAxis();
        BlockState state = originalState;
        if (state.hasProperty(BlockStateProperties.AXIS)) {
            Direction.Axis axis = state.getValue(BlockStateProperties.AXIS);
            if (axis != about) {
                for (Direction.Axis other : Direction.Axis.values()) {
                    if (other != axis && other != about) {
                        return state.setValue(BlockStateProperties.AXIS, other);
                    }
                }
            }
            return state;
        }
        if (state.hasProperty(BlockStateProperties.FACING)) {
            return state.setValue(BlockStateProperties.FACING, turn(state.getValue(BlockStateProperties.FACING), about));
        }
        if (state.hasProperty(BlockStateProperties.HORIZONTAL_FACING) && about == Direction.Axis.Y) {
            return state.setValue(BlockStateProperties.HORIZONTAL_FACING, turn(state.getValue(BlockStateProperties.HORIZONTAL_FACING), about));
        }
        return state;
    }

    /** A direction turned a quarter turn about an axis. */
    static Direction turn(Direction direction, Direction.Axis about) {
        int x = direction.getStepX(), y = direction.getStepY(), z = direction.getStepZ();
        int nx = x, ny = y, nz = z;
        switch (about) {
            case X -> { ny = -z; nz = y; }
            case Y -> { nx = -z; nz = x; }
            case Z -> { nx = -y; ny = x; }
        }
        for (Direction d : Direction.values()) {
            if (d.getStepX() == nx && d.getStepY() == ny && d.getStepZ() == nz) {
                return d;
            }
        }
        return direction;
    }
}
