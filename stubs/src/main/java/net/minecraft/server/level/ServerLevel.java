// Stand-in for Minecraft's ServerLevel: the server's level, ticking block entities and saving/loading itself in the world folder.
package net.minecraft.server.level;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.DimensionDataStorage;

public class ServerLevel extends Level {
    private static final String BLOCKS_FILE = "blocks.dat";
    private static final String LEVEL_FILE = "level.dat";

    private final MinecraftServer server;
    private final Path worldFolder;
    private final ServerChunkCache chunkSource;

    /** Opens the level stored in the world folder (empty when nothing was saved there). */
    public ServerLevel(MinecraftServer server, Path worldFolder) {
        super(false, server.registryAccess());
        this.server = server;
        this.worldFolder = worldFolder;
        this.chunkSource = new ServerChunkCache(this, worldFolder);
        readLevelData();
        chunkSource.chunkMap.loadAllChunks();
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    public DimensionDataStorage getDataStorage() {
        return chunkSource.getDataStorage();
    }

    /** One tick: the game time advances, then fresh block entities load and every ticker runs. */
    public void tick(BooleanSupplier hasTimeLeft) {
        // hasTimeLeft is ignored and only the time and block entities advance; Minecraft's tick
        // also runs weather, entities and chunk ticking.
        gameTime++;
        tickBlockEntities();
    }

    // ---- saving and loading -----------------------------------------------------------------

    /** Writes the game time, every block state and block entity, and the saved data. */
    public void save(boolean flush) {
        // The flush flag reaches ChunkMap, which ignores it in this stub.
        writeLevelData();
        chunkSource.save(flush);
    }

    /** Unloads the level: block entities hear onChunkUnloaded and are removed; what changed is written. */
    public void close() {
        chunkSource.close();
        writeLevelData();
    }

    void unloadAllBlockEntities() {
        List<BlockEntity> loaded = new ArrayList<>(blockEntities.values());
        for (BlockEntity blockEntity : loaded) {
            blockEntity.onChunkUnloaded();
        }
        for (BlockEntity blockEntity : loaded) {
            blockEntity.setRemoved();
        }
        freshBlockEntities.clear();
    }

    /**
     * Every block goes into one compressed blocks.dat list of Pos, State and BlockEntity entries,
     * while Minecraft stores chunks in region files, one record per chunk.
     */
    void writeBlocks(Path regionFolder) {
        ListTag blocks = new ListTag();
        for (Map.Entry<BlockPos, BlockState> entry : blockStates.entrySet()) {
            CompoundTag cell = new CompoundTag();
            cell.putLong("Pos", entry.getKey().asLong());
            cell.put("State", NbtUtils.writeBlockState(entry.getValue()));
            BlockEntity blockEntity = blockEntities.get(entry.getKey());
            if (blockEntity != null) {
                cell.put("BlockEntity", blockEntity.saveWithFullMetadata(registryAccess()));
            }
            blocks.add(cell);
        }
        CompoundTag root = new CompoundTag();
        root.put("Blocks", blocks);
        write(regionFolder.resolve(BLOCKS_FILE), root);
    }

    void readBlocks(Path regionFolder) {
        CompoundTag root = read(regionFolder.resolve(BLOCKS_FILE));
        if (root == null) {
            return;
        }
        ListTag blocks = root.getList("Blocks", Tag.TAG_COMPOUND);
        for (int i = 0; i < blocks.size(); i++) {
            CompoundTag cell = blocks.getCompound(i);
            BlockPos pos = BlockPos.of(cell.getLong("Pos"));
            BlockState state = NbtUtils.readBlockState(registryAccess().lookupOrThrow(Registries.BLOCK), cell.getCompound("State"));
            if (state.isAir()) {
                continue;
            }
            // Loading is not placing: the state goes straight into the store.
            blockStates.put(pos, state);
            BlockEntity blockEntity = null;
            if (cell.contains("BlockEntity", Tag.TAG_COMPOUND)) {
                CompoundTag data = cell.getCompound("BlockEntity");
                blockEntity = state.getBlock() instanceof EntityBlock entityBlock ? entityBlock.newBlockEntity(pos, state) : null;
                if (blockEntity != null) {
                    blockEntity.loadWithComponents(data, registryAccess());
                } else {
                    blockEntity = BlockEntity.loadStatic(pos, state, data, registryAccess());
                }
            } else if (state.getBlock() instanceof EntityBlock entityBlock) {
                blockEntity = entityBlock.newBlockEntity(pos, state);
            }
            if (blockEntity != null) {
                addFreshBlockEntity(blockEntity);
            }
        }
    }

    /**
     * Only the game time goes into level.dat here; Minecraft's level.dat holds many more settings
     * and is written by the server's world storage rather than by the level.
     */
    private void writeLevelData() {
        CompoundTag data = new CompoundTag();
        data.putLong("Time", gameTime);
        CompoundTag root = new CompoundTag();
        root.put("Data", data);
        write(worldFolder.resolve(LEVEL_FILE), root);
    }

    private void readLevelData() {
        CompoundTag root = read(worldFolder.resolve(LEVEL_FILE));
        if (root != null) {
            gameTime = root.getCompound("Data").getLong("Time");
        }
    }

    private static void write(Path file, CompoundTag tag) {
        try {
            Files.createDirectories(file.getParent());
            NbtIo.writeCompressed(tag, file);
        } catch (IOException e) {
            throw new UncheckedIOException("Could not write " + file, e);
        }
    }

    private static CompoundTag read(Path file) {
        if (!Files.exists(file)) {
            return null;
        }
        try {
            return NbtIo.readCompressed(file);
        } catch (IOException e) {
            throw new UncheckedIOException("Could not read " + file, e);
        }
    }

    @Override
    public String toString() {
        return "ServerLevel[" + worldFolder + "]";
    }
}
