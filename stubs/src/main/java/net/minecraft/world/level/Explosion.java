// Stand-in for Minecraft's Explosion: a sphere of blocks to blow up, finished after the Detonate event.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import org.jetbrains.annotations.Nullable;

public class Explosion {
    private final Level level;
    private final double x;
    private final double y;
    private final double z;
    private final float radius;
    private final List<BlockPos> toBlow = new ArrayList<>();

    public Explosion(Level level, @Nullable Entity source, double x, double y, double z, float radius) {
        this.level = level;
        this.x = x;
        this.y = y;
        this.z = z;
        this.radius = radius;
    }

    /** Collects every non-air block whose centre lies within the radius. */
    public void explode() {
        toBlow.clear();
        int r = (int) Math.ceil(radius);
        BlockPos centre = BlockPos.containing(x, y, z);
        for (int dx = -r; dx <= r; dx++) {
            for (int dy = -r; dy <= r; dy++) {
                for (int dz = -r; dz <= r; dz++) {
                    BlockPos pos = centre.offset(dx, dy, dz);
                    double ddx = pos.getX() + 0.5 - x;
                    double ddy = pos.getY() + 0.5 - y;
                    double ddz = pos.getZ() + 0.5 - z;
                    if (ddx * ddx + ddy * ddy + ddz * ddz > radius * radius) {
                        continue;
                    }
                    if (!level.getBlockState(pos).isAir()) {
                        toBlow.add(pos);
                    }
                }
            }
        }
    }

    /** Destroys the blocks still listed (the Detonate event may have taken some out). */
    public void finalizeExplosion() {
        for (BlockPos pos : List.copyOf(toBlow)) {
            level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        }
    }

    /** The live list of positions to destroy. */
    public List<BlockPos> getToBlow() {
        return toBlow;
    }
}
