// Stand-in for Minecraft's LevelChunk: a 16x16 column view onto its level's single block store.
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import org.jetbrains.annotations.Nullable;

public class LevelChunk {
    private final Level level;
    private final ChunkPos chunkPos;

    public LevelChunk(Level level, ChunkPos chunkPos) {
        this.level = level;
        this.chunkPos = chunkPos;
    }

    /** The block at the position inside this chunk with the same local x/z as pos. */
    private BlockPos inChunk(BlockPos pos) {
        return new BlockPos(chunkPos.getBlockX(pos.getX() & 15), pos.getY(), chunkPos.getBlockZ(pos.getZ() & 15));
    }

    public BlockState getBlockState(BlockPos pos) {
        return level.getBlockState(inChunk(pos));
    }

    /**
     * Writes the state without neighbour or client notifications (onRemove/onPlace and the block
     * entity rules still apply). Returns the old state, or null when nothing changed.
     */
    @Nullable
    public BlockState setBlockState(BlockPos pos, BlockState state, boolean isMoving) {
        return level.setBlockStateInStore(inChunk(pos), state, isMoving);
    }
}
