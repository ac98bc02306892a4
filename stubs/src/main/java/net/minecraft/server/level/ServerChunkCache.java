// Stand-in for Minecraft's ServerChunkCache: the server level's chunk source (chunks stay loaded), holding its ChunkMap and data storage.
package net.minecraft.server.level;

import java.nio.file.Path;

import net.minecraft.world.level.saveddata.DimensionDataStorage;

public class ServerChunkCache {
    private final ServerLevel level;
    public final ChunkMap chunkMap;
    private final DimensionDataStorage dataStorage;

    public ServerChunkCache(ServerLevel level, Path worldFolder) {
        this.level = level;
        this.chunkMap = new ChunkMap(level, worldFolder.resolve("region"));
        this.dataStorage = new DimensionDataStorage(worldFolder.resolve("data"), level.registryAccess());
    }

    public ServerLevel getLevel() {
        return level;
    }

    public DimensionDataStorage getDataStorage() {
        return dataStorage;
    }

    /** Every chunk is loaded in the stand-in. */
    public boolean hasChunk(int chunkX, int chunkZ) {
        return true;
    }

    public void save(boolean flush) {
        chunkMap.saveAllChunks(flush);
        dataStorage.save();
    }

    /** Unloads every chunk (block entities hear onChunkUnloaded), writing what they changed. */
    public void close() {
        chunkMap.close();
        dataStorage.save();
    }
}
