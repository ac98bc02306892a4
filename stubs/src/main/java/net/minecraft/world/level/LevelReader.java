// Stand-in for Minecraft's LevelReader: block reads plus chunk presence.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

public interface LevelReader extends BlockGetter {
    /** Every chunk of the stand-in stays loaded, so any position inside the build height has one. */
    default boolean hasChunkAt(BlockPos pos) {
        return !isOutsideBuildHeight(pos);
    }
}
