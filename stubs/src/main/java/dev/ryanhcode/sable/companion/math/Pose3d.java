// Stand-in for Sable's pose: orientation quaternion + position (+ rotation point) mapping sub-level (plot) coordinates to world coordinates.
package dev.ryanhcode.sable.companion.math;

import net.minecraft.world.phys.Vec3;
import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * Maps plot coordinates to world coordinates as orientation·(local − rotationPoint) + position,
 * and the inverse reverses this. With identity orientation, rotation point (100.5, 64.5, 0.5) and
 * position (3.5, 64.5, 7.5), the point (101.5, 64.5, 0.5) goes to (4.5, 64.5, 7.5).
 */
public final class Pose3d {
    private final Vector3d position = new Vector3d();
    private final Quaterniond orientation = new Quaterniond();
    private final Vector3d rotationPoint = new Vector3d();

    public Pose3d() {
    }

    public Pose3d(Vector3d position, Quaterniond orientation, Vector3d rotationPoint) {
        this.position.set(position);
        this.orientation.set(orientation);
        this.rotationPoint.set(rotationPoint);
    }

    public Quaterniond orientation() {
        return orientation;
    }

    /** Sub-level (plot) frame -> world frame. */
    public Vector3d transformPosition(Vector3d local) {
        Vector3d v = new Vector3d(local).sub(rotationPoint);
        orientation.transform(v);
        return v.add(position);
    }

    /** World frame -> sub-level (plot) frame. */
    public Vector3d transformPositionInverse(Vector3d world) {
        Vector3d v = new Vector3d(world).sub(position);
        new Quaterniond(orientation).conjugate().transform(v);
        return v.add(rotationPoint);
    }

    public Vec3 transformPosition(Vec3 local) {
        Vector3d v = transformPosition(new Vector3d(local.x, local.y, local.z));
        return new Vec3(v.x, v.y, v.z);
    }

    public Vec3 transformPositionInverse(Vec3 world) {
        Vector3d v = transformPositionInverse(new Vector3d(world.x, world.y, world.z));
        return new Vec3(v.x, v.y, v.z);
    }
}
