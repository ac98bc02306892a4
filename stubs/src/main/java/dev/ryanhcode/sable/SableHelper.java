// Stand-in for Sable's helper API (Sable.HELPER): sub-level lookups.
package dev.ryanhcode.sable;

import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.SubLevelContainer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

public class SableHelper {
    /** The sub-level whose plot holds {@code pos} in {@code level}, or null. */
    public SubLevel getContaining(Level level, BlockPos pos) {
        return SubLevelContainer.getContaining(level, pos);
    }
}
