// Stand-in for Sable's companion API: containment queries answered from the sub-level registry.
package dev.ryanhcode.sable.companion;

import dev.ryanhcode.sable.sublevel.SubLevelContainer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public class SableCompanion {
    public static final SableCompanion INSTANCE = new SableCompanion();

    public SubLevelAccess getContaining(Level level, BlockPos pos) {
        return SubLevelContainer.getContaining(level, pos);
    }

    /** The sub-level whose plot holds the entity's block position, or null. */
    public SubLevelAccess getContaining(Entity entity) {
        if (entity == null) {
            return null;
        }
        return SubLevelContainer.getContaining(entity.level(), entity.blockPosition());
    }
}
