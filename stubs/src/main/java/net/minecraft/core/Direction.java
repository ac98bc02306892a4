// Stand-in for Minecraft's Direction: the six block faces with their axis, sign and unit step.
package net.minecraft.core;

import net.minecraft.util.StringRepresentable;

import java.util.Iterator;
import java.util.List;
import java.util.function.Predicate;

public enum Direction implements StringRepresentable {
    // Declared in opposite pairs, so a direction's opposite is the other one of its pair.
    DOWN("down", AxisDirection.NEGATIVE, Axis.Y, new Vec3i(0, -1, 0)),
    UP("up", AxisDirection.POSITIVE, Axis.Y, new Vec3i(0, 1, 0)),
    NORTH("north", AxisDirection.NEGATIVE, Axis.Z, new Vec3i(0, 0, -1)),
    SOUTH("south", AxisDirection.POSITIVE, Axis.Z, new Vec3i(0, 0, 1)),
    WEST("west", AxisDirection.NEGATIVE, Axis.X, new Vec3i(-1, 0, 0)),
    EAST("east", AxisDirection.POSITIVE, Axis.X, new Vec3i(1, 0, 0));

    private final String name;
    private final AxisDirection axisDirection;
    private final Axis axis;
    private final Vec3i normal;

    Direction(String name, AxisDirection axisDirection, Axis axis, Vec3i normal) {
        this.name = name;
        this.axisDirection = axisDirection;
        this.axis = axis;
        this.normal = normal;
    }

    /** Horizontal directions in 2D data order: south, west, north, east. */
    private static final Direction[] BY_2D = {SOUTH, WEST, NORTH, EAST};

    public AxisDirection getAxisDirection() { return axisDirection; }
    public Axis getAxis() { return axis; }
    public Vec3i getNormal() { return normal; }
    public int getStepX() { return normal.getX(); }
    public int getStepY() { return normal.getY(); }
    public int getStepZ() { return normal.getZ(); }
    public String getName() { return name; }

    @Override
    public String getSerializedName() { return name; }

    public Direction getOpposite() { return values()[ordinal() ^ 1]; }

    /** Clockwise around the Y axis seen from above (north -> east -> south -> west). */
    public Direction getClockWise() {
        switch (this) {
            case NORTH: return EAST;
            case EAST: return SOUTH;
            case SOUTH: return WEST;
            case WEST: return NORTH;
            default: throw new IllegalStateException("No clockwise turn about Y for " + this);
        }
    }

    /**
     * Negative values wrap with floorMod, so -1 gives EAST, unlike Minecraft, which takes the
     * absolute value of the remainder and gives WEST.
     */
    public static Direction from2DDataValue(int value) { return BY_2D[Math.floorMod(value, 4)]; }

    public static Direction fromYRot(double yRot) { return from2DDataValue((int) Math.floor(yRot / 90.0 + 0.5) & 3); }

    public static Direction fromAxisAndDirection(Axis axis, AxisDirection dir) {
        switch (axis) {
            case X: return dir == AxisDirection.POSITIVE ? EAST : WEST;
            case Y: return dir == AxisDirection.POSITIVE ? UP : DOWN;
            default: return dir == AxisDirection.POSITIVE ? SOUTH : NORTH;
        }
    }

    public static Direction get(AxisDirection dir, Axis axis) { return fromAxisAndDirection(axis, dir); }

    /** The direction whose normal has the largest dot product with (x, y, z); NORTH for the zero vector. */
    public static Direction getNearest(double x, double y, double z) {
        Direction best = NORTH;
        double bestDot = Double.NEGATIVE_INFINITY;
        for (Direction d : values()) {
            double dot = x * d.getStepX() + y * d.getStepY() + z * d.getStepZ();
            if (dot > bestDot) {
                bestDot = dot;
                best = d;
            }
        }
        return bestDot <= 0 && x == 0 && y == 0 && z == 0 ? NORTH : best;
    }

    public static Direction getNearest(float x, float y, float z) { return getNearest((double) x, (double) y, (double) z); }

    @Override
    public String toString() { return name; }

    /** The three coordinate axes. */
    public enum Axis implements StringRepresentable, Predicate<Direction> {
        X("x"), Y("y"), Z("z");

        private final String name;

        Axis(String name) { this.name = name; }

        @Override
        public String getSerializedName() { return name; }

        public boolean isHorizontal() { return this != Y; }

        public Plane getPlane() { return this == Y ? Plane.VERTICAL : Plane.HORIZONTAL; }

        @Override
        public boolean test(Direction d) { return d != null && d.getAxis() == this; }

        @Override
        public String toString() { return name; }
    }

    /** The sign of a direction along its axis. */
    public enum AxisDirection {
        POSITIVE, NEGATIVE
    }

    /** Horizontal or vertical groups of directions. */
    public enum Plane implements Iterable<Direction>, Predicate<Direction> {
        HORIZONTAL(NORTH, EAST, SOUTH, WEST),
        VERTICAL(UP, DOWN);

        private final Direction[] faces;

        Plane(Direction... faces) {
            this.faces = faces;
        }

        @Override
        public boolean test(Direction d) { return d != null && d.getAxis().getPlane() == this; }

        @Override
        public Iterator<Direction> iterator() { return List.of(faces).iterator(); }
    }
}
