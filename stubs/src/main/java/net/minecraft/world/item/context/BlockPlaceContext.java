// Stand-in for Minecraft's BlockPlaceContext: where and how a block item places its block.
package net.minecraft.world.item.context;

import java.util.Arrays;
import java.util.Comparator;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.jetbrains.annotations.Nullable;

public class BlockPlaceContext extends UseOnContext {
    private final BlockPos relativePos;
    protected boolean replaceClicked;

    public BlockPlaceContext(Level level, @Nullable Player player, InteractionHand hand, ItemStack itemStack, BlockHitResult hitResult) {
        super(level, player, hand, itemStack, hitResult);
        this.relativePos = hitResult.getBlockPos().relative(hitResult.getDirection());
        this.replaceClicked = level.getBlockState(hitResult.getBlockPos()).canBeReplaced();
    }

    public BlockPlaceContext(UseOnContext context) {
        this(context.getLevel(), context.getPlayer(), context.getHand(), context.getItemInHand(), context.getHitResult());
    }

    /** The clicked block when it can be replaced, otherwise its neighbour on the clicked face. */
    @Override
    public BlockPos getClickedPos() {
        return replaceClicked ? super.getClickedPos() : relativePos;
    }

    public boolean canPlace() {
        return replaceClicked || getLevel().getBlockState(getClickedPos()).canBeReplaced(this);
    }

    /** The direction the player looks most along (north without a player). */
    public Direction getNearestLookingDirection() {
        return orderedByLook()[0];
    }

    public Direction getNearestLookingVerticalDirection() {
        Player player = getPlayer();
        return player != null && player.getXRot() < 0.0F ? Direction.UP : Direction.DOWN;
    }

    /** All six directions, ordered from the one the player looks most along to the opposite. */
    private Direction[] orderedByLook() {
        Player player = getPlayer();
        Direction[] directions = Direction.values().clone();
        if (player == null) {
            Direction[] fallback = {Direction.NORTH, Direction.DOWN, Direction.EAST, Direction.WEST, Direction.UP, Direction.SOUTH};
            return fallback;
        }
        Vec3 look = player.getViewVector(1.0F);
        Arrays.sort(directions, Comparator.comparingDouble(
                (Direction d) -> -(d.getStepX() * look.x + d.getStepY() * look.y + d.getStepZ() * look.z)));
        return directions;
    }

    /** The directions ordered by look; when placing against a face, the direction into the clicked block comes first. */
    public Direction[] getNearestLookingDirections() {
        Direction[] directions = orderedByLook();
        if (replaceClicked || getPlayer() == null) {
            return directions;
        }
        Direction into = getClickedFace().getOpposite();
        Direction[] ordered = new Direction[6];
        ordered[0] = into;
        int i = 1;
        for (Direction d : directions) {
            if (d != into) {
                ordered[i++] = d;
            }
        }
        return ordered;
    }
}
