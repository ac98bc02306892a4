// Stand-in for Sable's server-side sub-level; its tick drives the block entities that act as sub-level actors.
package dev.ryanhcode.sable.sublevel;

import dev.ryanhcode.sable.companion.math.Pose3d;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

public class ServerSubLevel extends SubLevel {
    public ServerSubLevel(UUID uniqueId, ServerLevel level, BlockPos plotMin, BlockPos plotMax, Pose3d pose) {
        super(uniqueId, level, plotMin, plotMax, pose);
    }

    public ServerLevel getLevel() {
        return (ServerLevel) super.getLevel();
    }
}
