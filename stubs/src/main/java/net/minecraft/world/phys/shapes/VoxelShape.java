// Stand-in for Minecraft's VoxelShape: a shape made of a list of boxes.
package net.minecraft.world.phys.shapes;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class VoxelShape {
    private final List<AABB> boxes;

    VoxelShape(List<AABB> boxes) { this.boxes = Collections.unmodifiableList(new ArrayList<>(boxes)); }

    public List<AABB> toAabbs() { return boxes; }

    public boolean isEmpty() { return boxes.isEmpty(); }

    public AABB bounds() {
        if (boxes.isEmpty()) throw new UnsupportedOperationException("No bounds for empty shape.");
        AABB b = boxes.get(0);
        for (AABB o : boxes) b = b.minmax(o);
        return b;
    }

    public VoxelShape move(double dx, double dy, double dz) {
        List<AABB> moved = new ArrayList<>();
        for (AABB b : boxes) moved.add(b.move(dx, dy, dz));
        return new VoxelShape(moved);
    }

    /** The nearest hit of the segment with this shape placed at pos, or null. */
    public BlockHitResult clip(Vec3 start, Vec3 end, BlockPos pos) {
        BlockHitResult best = null;
        double bestDist = Double.POSITIVE_INFINITY;
        for (AABB local : boxes) {
            AABB box = local.move(pos);
            java.util.Optional<Vec3> hit = box.clip(start, end);
            if (hit.isEmpty()) continue;
            double d = start.distanceToSqr(hit.get());
            if (d < bestDist) {
                bestDist = d;
                best = new BlockHitResult(hit.get(), Shapes.faceOf(box, start, end), pos, false);
            }
        }
        return best;
    }
}
