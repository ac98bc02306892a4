// Stand-in for Sable's server-side sub-level; its tick drives the block entities that act as sub-level actors.
package dev.ryanhcode.sable.sublevel;

import dev.ryanhcode.sable.api.block.BlockEntitySubLevelActor;
import dev.ryanhcode.sable.companion.math.Pose3d;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;

public class ServerSubLevel extends SubLevel {
    public ServerSubLevel(UUID uniqueId, ServerLevel level, BlockPos plotMin, BlockPos plotMax, Pose3d pose) {
        super(uniqueId, level, plotMin, plotMax, pose);
    }

    public ServerLevel getLevel() {
        return (ServerLevel) super.getLevel();
    }

    /** Calls sable$tick on every block entity of the plot that is a sub-level actor. */
    public void tick() {
        ServerLevel level = getLevel();
        BlockPos min = getPlotMin();
        BlockPos max = getPlotMax();
        for (int x = min.getX(); x <= max.getX(); x++) {
            for (int y = min.getY(); y <= max.getY(); y++) {
                for (int z = min.getZ(); z <= max.getZ(); z++) {
                    BlockEntity be = level.getBlockEntity(new BlockPos(x, y, z));
                    if (be instanceof BlockEntitySubLevelActor actor) {
                        actor.sable$tick(this);
                    }
                }
            }
        }
    }
}
