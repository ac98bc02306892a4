// Stand-in for Sable's SubLevel: a block region (plot) of a level that is placed in the world through a pose.
package dev.ryanhcode.sable.sublevel;

import dev.ryanhcode.sable.companion.SubLevelAccess;
import dev.ryanhcode.sable.companion.math.Pose3d;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

public class SubLevel implements SubLevelAccess {
    private final UUID uniqueId;
    private final Level level;
    private final BlockPos plotMin;
    private final BlockPos plotMax;
    private final Pose3d pose;

    /** plotMin/plotMax are the inclusive corners of the region of {@code level} holding this sub-level's blocks. */
    public SubLevel(UUID uniqueId, Level level, BlockPos plotMin, BlockPos plotMax, Pose3d pose) {
        this.uniqueId = uniqueId;
        this.level = level;
        this.plotMin = new BlockPos(Math.min(plotMin.getX(), plotMax.getX()), Math.min(plotMin.getY(), plotMax.getY()), Math.min(plotMin.getZ(), plotMax.getZ()));
        this.plotMax = new BlockPos(Math.max(plotMin.getX(), plotMax.getX()), Math.max(plotMin.getY(), plotMax.getY()), Math.max(plotMin.getZ(), plotMax.getZ()));
        this.pose = pose;
    }

    @Override
    public UUID getUniqueId() {
        return uniqueId;
    }

    @Override
    public Pose3d logicalPose() {
        return pose;
    }

    public Level getLevel() {
        return level;
    }

    public BlockPos getPlotMin() {
        return plotMin;
    }

    public BlockPos getPlotMax() {
        return plotMax;
    }

    public boolean containsBlock(Level level, BlockPos pos) {
        return this.level == level
                && pos.getX() >= plotMin.getX() && pos.getX() <= plotMax.getX()
                && pos.getY() >= plotMin.getY() && pos.getY() <= plotMax.getY()
                && pos.getZ() >= plotMin.getZ() && pos.getZ() <= plotMax.getZ();
    }
}
