// Stand-in for Minecraft's Mirror: reflection across the X (LEFT_RIGHT) or Z (FRONT_BACK) axis.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;

public enum Mirror {
    /** No reflection. */
    NONE,
    /** Swaps north and south. */
    LEFT_RIGHT,
    /** Swaps east and west. */
    FRONT_BACK;

    private Direction.Axis flippedAxis() {
        switch (this) {
            case LEFT_RIGHT:
                return Direction.Axis.Z;
            case FRONT_BACK:
                return Direction.Axis.X;
            default:
                return null;
        }
    }

    /** The rotation that takes the direction to its mirror image. */
    public Rotation getRotation(Direction direction) {
        return direction.getAxis() == flippedAxis() ? Rotation.CLOCKWISE_180 : Rotation.NONE;
    }

    public Direction mirror(Direction direction) {
        return direction.getAxis() == flippedAxis() ? direction.getOpposite() : direction;
    }
}
