// Stand-in for Minecraft's ServerChunkCache: the server level's chunk source (chunks stay loaded), holding its ChunkMap and data storage.
package net.minecraft.server.level;

import java.nio.file.Path;

import net.minecraft.world.level.saveddata.DimensionDataStorage;

public class ServerChunkCache {
    public final ChunkMap chunkMap;
    private final DimensionDataStorage dataStorage;

    public ServerChunkCache(ServerLevel level, Path worldFolder) {
        this.chunkMap = new ChunkMap(level, worldFolder.resolve("region"));
        this.dataStorage = new DimensionDataStorage(worldFolder.resolve("data"), level.registryAccess());
    }

    public DimensionDataStorage getDataStorage() {
        return dataStorage;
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
