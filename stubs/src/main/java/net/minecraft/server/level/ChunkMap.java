// Stand-in for Minecraft's ChunkMap: reads and writes the level's blocks and block entities in <world>/region.
package net.minecraft.server.level;

import java.nio.file.Path;

public class ChunkMap {
    private final ServerLevel level;
    private final Path regionFolder;

    public ChunkMap(ServerLevel level, Path regionFolder) {
        this.level = level;
        this.regionFolder = regionFolder;
    }

    void loadAllChunks() {
        level.readBlocks(regionFolder);
    }

    public void saveAllChunks(boolean flush) {
        level.writeBlocks(regionFolder);
    }

    public void close() {
        level.unloadAllBlockEntities();
        saveAllChunks(true);
    }
}
