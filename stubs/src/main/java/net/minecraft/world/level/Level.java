// Stand-in for Minecraft's Level: one plain store of block states and block entities, with the
// block-change rules, notifications, redstone queries, capabilities and entity joining of the game.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.neoforge.capabilities.BlockCapability;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import org.jetbrains.annotations.Nullable;

public abstract class Level implements LevelAccessor, SignalGetter {
    private static final int MIN_Y = -64;
    private static final int HEIGHT = 384;

    public final boolean isClientSide;
    private final RegistryAccess registryAccess;

    /** The block store: absent positions are air. */
    protected final Map<BlockPos, BlockState> blockStates = new HashMap<>();
    /** Block entities in the order they were added (the order they tick in). */
    protected final Map<BlockPos, BlockEntity> blockEntities = new LinkedHashMap<>();
    /** Block entities loaded with the world; they get onLoad at the start of the next tick. */
    protected final List<BlockEntity> freshBlockEntities = new ArrayList<>();
    protected final List<Entity> entities = new ArrayList<>();
    protected long gameTime;

    private final List<BiConsumer<BlockPos, BlockState>> blockUpdateListeners = new ArrayList<>();
    private final List<PlayedSound> playedSounds = new ArrayList<>();

    /** A sound played at a position (recorded; nothing is heard). */
    public record PlayedSound(@Nullable Player player, BlockPos pos, SoundEvent sound, SoundSource source,
                              float volume, float pitch) {
    }

    /** How an explosion treats blocks (the stand-in destroys them in every case). */
    public enum ExplosionInteraction {
        TNT
    }

    protected Level(boolean isClientSide, RegistryAccess registryAccess) {
        this.isClientSide = isClientSide;
        this.registryAccess = registryAccess;
    }

    protected Level(boolean isClientSide) {
        this(isClientSide, RegistryAccess.fromRegistryOfRegistries(BuiltInRegistries.REGISTRY));
    }

    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    @Override
    @Nullable
    public MinecraftServer getServer() {
        return null;
    }

    /** Light level 0..15 at a position: no light engine, so open sky (15) and no block light (0). */
    public int getBrightness(LightLayer layer, BlockPos pos) {
        return layer == LightLayer.SKY ? 15 : 0;
    }

    @Override
    public long getGameTime() {
        return gameTime;
    }

    // ---- height and chunks -------------------------------------------------------------------

    @Override
    public int getMinBuildHeight() {
        return MIN_Y;
    }

    @Override
    public int getHeight() {
        return HEIGHT;
    }

    /** Chunks stay loaded: every position inside the build height is loaded. */
    public boolean isLoaded(BlockPos pos) {
        return !isOutsideBuildHeight(pos);
    }

    public LevelChunk getChunkAt(BlockPos pos) {
        return getChunk(pos.getX() >> 4, pos.getZ() >> 4);
    }

    public LevelChunk getChunk(int chunkX, int chunkZ) {
        return new LevelChunk(this, new ChunkPos(chunkX, chunkZ));
    }

    // ---- reads ------------------------------------------------------------------------------

    @Override
    public BlockState getBlockState(BlockPos pos) {
        BlockState state = blockStates.get(pos);
        return state == null ? Blocks.AIR.defaultBlockState() : state;
    }

    @Override
    @Nullable
    public BlockEntity getBlockEntity(BlockPos pos) {
        BlockEntity blockEntity = blockEntities.get(pos);
        return blockEntity == null || blockEntity.isRemoved() ? null : blockEntity;
    }

    // ---- the raw store (what a chunk write does) ---------------------------------------------

    /**
     * Writes a state into the store without notifications, as a chunk write does: the old state's
     * onRemove, the new state's onPlace (server side), and the block entity kept when the block is
     * unchanged or created through EntityBlock.newBlockEntity otherwise. Returns the old state, or
     * null when nothing changed.
     */
    @Nullable
    public BlockState setBlockStateInStore(BlockPos pos, BlockState state, boolean isMoving) {
        pos = pos.immutable();
        BlockState old = getBlockState(pos);
        if (old == state) {
            return null;
        }
        putState(pos, state);
        boolean blockChanged = !old.is(state.getBlock());
        if (!isClientSide) {
            old.onRemove(this, pos, state, isMoving);
        }
        if (blockChanged) {
            // The block entity belongs to the old block; it goes whatever onRemove did.
            removeBlockEntity(pos);
        }
        if (!getBlockState(pos).is(state.getBlock())) {
            // onRemove replaced the block itself.
            return null;
        }
        if (!isClientSide) {
            state.onPlace(this, pos, old, isMoving);
        }
        BlockState now = getBlockState(pos);
        if (now.getBlock() instanceof EntityBlock entityBlock) {
            BlockEntity existing = blockEntities.get(pos);
            if (existing != null && !existing.getType().isValid(now)) {
                removeBlockEntity(pos);
                existing = null;
            }
            if (existing == null) {
                BlockEntity created = entityBlock.newBlockEntity(pos, now);
                if (created != null) {
                    setBlockEntity(created);
                }
            } else {
                existing.setBlockState(now);
            }
        }
        return old;
    }

    private void putState(BlockPos pos, BlockState state) {
        if (state.isAir()) {
            blockStates.remove(pos);
        } else {
            blockStates.put(pos, state);
        }
    }

    // ---- block changes ----------------------------------------------------------------------

    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        if (isOutsideBuildHeight(pos)) {
            return false;
        }
        pos = pos.immutable();
        BlockState old = setBlockStateInStore(pos, state, (flags & Block.UPDATE_MOVE_BY_PISTON) != 0);
        if (old == null) {
            return false;
        }
        BlockState now = getBlockState(pos);
        if (now != state) {
            return true;
        }
        if ((flags & Block.UPDATE_CLIENTS) != 0) {
            sendBlockUpdated(pos, old, state, flags);
        }
        if ((flags & Block.UPDATE_NEIGHBORS) != 0) {
            blockUpdated(pos, old.getBlock());
        }
        return true;
    }

    @Override
    public boolean removeBlock(BlockPos pos, boolean isMoving) {
        return setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL | (isMoving ? Block.UPDATE_MOVE_BY_PISTON : 0));
    }

    /**
     * Puts a block entity into the store at its position (replacing and removing any other there);
     * it hears onLoad at once.
     */
    public void setBlockEntity(BlockEntity blockEntity) {
        if (addBlockEntity(blockEntity)) {
            blockEntity.onLoad();
        }
    }

    /**
     * Puts a block entity loaded with the world into the store; it hears onLoad at the start of the
     * next tick.
     */
    protected void addFreshBlockEntity(BlockEntity blockEntity) {
        if (addBlockEntity(blockEntity)) {
            freshBlockEntities.add(blockEntity);
        }
    }

    private boolean addBlockEntity(BlockEntity blockEntity) {
        BlockPos pos = blockEntity.getBlockPos().immutable();
        BlockEntity previous = blockEntities.get(pos);
        if (previous == blockEntity) {
            return false;
        }
        if (previous != null) {
            blockEntities.remove(pos);
            previous.setRemoved();
        }
        blockEntity.setLevel(this);
        blockEntity.clearRemoved();
        blockEntities.put(pos, blockEntity);
        return true;
    }

    public void removeBlockEntity(BlockPos pos) {
        BlockEntity removed = blockEntities.remove(pos);
        if (removed != null) {
            removed.setRemoved();
            freshBlockEntities.remove(removed);
        }
    }

    // ---- notifications ----------------------------------------------------------------------

    /** Tells the listeners (e.g. a client joined through a loopback) that the block at pos changed. */
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
        for (BiConsumer<BlockPos, BlockState> listener : List.copyOf(blockUpdateListeners)) {
            listener.accept(pos, newState);
        }
    }

    /** Every position that holds a block (host helper: the chunk data a joining client receives). */
    public List<BlockPos> blockPositions() {
        return List.copyOf(blockStates.keySet());
    }

    public void addBlockUpdateListener(BiConsumer<BlockPos, BlockState> listener) {
        blockUpdateListeners.add(listener);
    }

    @Override
    public void blockUpdated(BlockPos pos, Block block) {
        updateNeighborsAt(pos, block);
    }

    /** Every neighbour of pos hears that the block at pos changed. */
    public void updateNeighborsAt(BlockPos pos, Block block) {
        for (Direction direction : Direction.values()) {
            neighborChanged(pos.relative(direction), block, pos);
        }
    }

    public void neighborChanged(BlockPos pos, Block neighborBlock, BlockPos neighborPos) {
        if (isClientSide) {
            return;
        }
        getBlockState(pos).handleNeighborChanged(this, pos, neighborBlock, neighborPos, false);
    }

    public void playSound(@Nullable Player player, BlockPos pos, SoundEvent sound, SoundSource source,
                          float volume, float pitch) {
        playedSounds.add(new PlayedSound(player, pos.immutable(), sound, source, volume, pitch));
    }

    public List<PlayedSound> getPlayedSounds() {
        return Collections.unmodifiableList(playedSounds);
    }

    // ---- capabilities -----------------------------------------------------------------------

    @Nullable
    public <T, C> T getCapability(BlockCapability<T, C> capability, BlockPos pos, C context) {
        return capability.getCapability(this, pos, null, null, context);
    }

    @Nullable
    public <T, C> T getCapability(BlockCapability<T, C> capability, BlockPos pos, @Nullable BlockState state,
                                  @Nullable BlockEntity blockEntity, C context) {
        return capability.getCapability(this, pos, state, blockEntity, context);
    }

    /** Capabilities are looked up afresh on every query, so there is no cache to drop. */
    public void invalidateCapabilities(BlockPos pos) {
    }

    // ---- entities and explosions ------------------------------------------------------------

    /** Posts EntityJoinLevelEvent; a cancelled event keeps the entity out of the level. */
    public boolean addFreshEntity(Entity entity) {
        if (NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this)).isCanceled()) {
            return false;
        }
        entities.add(entity);
        return true;
    }

    public Iterable<Entity> getAllEntities() {
        return Collections.unmodifiableList(entities);
    }

    /** Blows up the non-air blocks within the radius, after ExplosionEvent.Detonate had its say. */
    public Explosion explode(@Nullable Entity source, double x, double y, double z, float radius,
                             ExplosionInteraction interaction) {
        Explosion explosion = new Explosion(this, source, x, y, z, radius);
        explosion.explode();
        NeoForge.EVENT_BUS.post(new ExplosionEvent.Detonate(this, explosion, new ArrayList<>(), explosion.getToBlow()));
        explosion.finalizeExplosion();
        return explosion;
    }

    // ---- ticking ----------------------------------------------------------------------------

    /** Runs onLoad for block entities loaded with the world, then every block-entity ticker. */
    protected void tickBlockEntities() {
        while (!freshBlockEntities.isEmpty()) {
            List<BlockEntity> fresh = new ArrayList<>(freshBlockEntities);
            freshBlockEntities.clear();
            for (BlockEntity blockEntity : fresh) {
                if (!blockEntity.isRemoved()) {
                    blockEntity.onLoad();
                }
            }
        }
        for (BlockEntity blockEntity : new ArrayList<>(blockEntities.values())) {
            if (blockEntity.isRemoved() || blockEntities.get(blockEntity.getBlockPos()) != blockEntity) {
                continue;
            }
            tickOne(blockEntity);
        }
    }

    @SuppressWarnings("unchecked")
    private <T extends BlockEntity> void tickOne(T blockEntity) {
        BlockPos pos = blockEntity.getBlockPos();
        BlockState state = getBlockState(pos);
        BlockEntityType<T> type = (BlockEntityType<T>) blockEntity.getType();
        if (!type.isValid(state)) {
            return;
        }
        BlockEntityTicker<T> ticker = state.getTicker(this, type);
        if (ticker != null) {
            ticker.tick(this, pos, state, blockEntity);
        }
    }
}
