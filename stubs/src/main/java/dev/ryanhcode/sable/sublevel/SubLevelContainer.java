// Stand-in for Sable's store of sub-levels: a small registry (empty by default) that answers containment queries.
package dev.ryanhcode.sable.sublevel;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

/**
 * A static registry of sub-levels in which getContaining returns the first added sub-level whose
 * plot holds the position in that level, or null otherwise.
 */
public final class SubLevelContainer {
    private static final List<SubLevel> SUB_LEVELS = new CopyOnWriteArrayList<>();

    private SubLevelContainer() {
    }

    public static void add(SubLevel subLevel) {
        SUB_LEVELS.add(subLevel);
    }

    public static boolean remove(SubLevel subLevel) {
        return SUB_LEVELS.remove(subLevel);
    }

    public static void clear() {
        SUB_LEVELS.clear();
    }

    public static SubLevel getContaining(Level level, BlockPos pos) {
        if (level == null || pos == null) {
            return null;
        }
        for (SubLevel subLevel : SUB_LEVELS) {
            if (subLevel.containsBlock(level, pos)) {
                return subLevel;
            }
        }
        return null;
    }
}
