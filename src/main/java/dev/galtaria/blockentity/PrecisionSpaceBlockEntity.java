/*
 * Keeps a fixed grid of MicroPos.CELL_COUNT cells as parallel per-cell arrays: a block state, a
 * kinetic snapshot and cached block-entity NBT, plus the space's identity and backend metadata.
 * Server-side writes set per-cell dirty bits. flushClientDeltas sends those bits to players
 * tracking the chunk as size-bounded delta packets, or forces a full block update when the space
 * sits inside a Sable sub-level. The client applies deltas through applyClientDelta and stamps
 * revisions. saveAdditional persists identity, backend metadata and non-air cells, and
 * getUpdateTag adds kinetics and a budgeted slice of block-entity data. Both tick paths funnel
 * into one maintenance step per game tick, and portable and sub-level-move flags coordinate with
 * MicrospaceManager.
 */
package dev.galtaria.blockentity;

import com.simibubi.create.api.equipment.goggles.IHaveGoggleInformation;

import dev.galtaria.GaltaRia;
import dev.galtaria.compat.create.EngineeringGoggleBridge;
import dev.galtaria.compat.create.PrecisionGoggleText;
import dev.galtaria.interaction.MicroPos;
import dev.galtaria.microspace.BackendLayout;
import dev.galtaria.microspace.MicrospaceManager;
import dev.galtaria.network.MicrospaceDeltaPayload;
import dev.galtaria.registry.ModBlockEntities;
import dev.ryanhcode.sable.api.block.BlockEntitySubLevelActor;
import dev.ryanhcode.sable.companion.SableCompanion;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Every per-cell array and bitset below is indexed by the same cell index, which MicroPos.index()
 * produces, so a cell's state, kinetic fields, cached NBT, revisions and dirty bits all sit at one
 * shared index.
 */
public final class PrecisionSpaceBlockEntity extends BlockEntity implements BlockEntitySubLevelActor, IHaveGoggleInformation {
    /**
     * Sentinel for "no kinetic network" in kineticNetwork; writeClientSnapshotData omits the
     * Network key for it, and loadAdditional restores it when the key is absent.
     */
    public static final long NO_NETWORK = Long.MIN_VALUE;

    /**
     * These keys are shared by the saved tag, the client update tag and the portable item data, so
     * renaming one stops previously written tags from being read back.
     */
    private static final String TAG_CELLS = "Cells";
    private static final String TAG_INDEX = "Index";
    private static final String TAG_STATE = "State";
    private static final String TAG_MICROSPACE_ID = "MicrospaceId";
    private static final String TAG_BACKEND_INITIALIZED = "BackendInitialized";
    private static final String TAG_BACKEND_LAYOUT = "BackendLayout";
    private static final String TAG_BACKEND_ALLOCATION = "BackendAllocation";
    private static final String TAG_PORTABLE_RESTORE_PENDING = "PortableRestorePending";
    private static final String TAG_KINETICS = "Kinetics";
    private static final String TAG_SPEED = "Speed";
    private static final String TAG_THEORETICAL_SPEED = "TheoreticalSpeed";
    private static final String TAG_NETWORK = "Network";
    private static final String TAG_SOURCE = "Source";
    private static final String TAG_STRESS = "Stress";
    private static final String TAG_CAPACITY = "Capacity";
    private static final String TAG_RAW_NATIVE_CAPACITY = "RawNativeCapacity";
    private static final String TAG_EFFECTIVE_NATIVE_CAPACITY = "EffectiveNativeCapacity";
    private static final String TAG_IMPORTED_CAPACITY = "ImportedCapacity";
    private static final String TAG_NETWORK_SIZE = "NetworkSize";
    private static final String TAG_OVERSTRESSED = "Overstressed";
    private static final String TAG_GENERATOR = "Generator";
    private static final String TAG_BLOCK_ENTITIES = "BlockEntities";
    private static final String TAG_BLOCK_ENTITY_DATA = "Data";
    private static final String TAG_BLOCK_ENTITY_SNAPSHOT_PARTIAL = "BlockEntitySnapshotPartial";

    /**
     * Never holds null after construction or load; air marks an empty cell, and occupiedCellCount
     * counts the non-air entries.
     */
    private final BlockState[] states = new BlockState[MicroPos.CELL_COUNT];

    /**
     * Says whether the kinetic arrays below hold a live snapshot for the cell; when false, the
     * clearing methods hold them at zero, NO_NETWORK and a source of -1.
     */
    private final boolean[] kinetic = new boolean[MicroPos.CELL_COUNT];
    private final float[] kineticSpeed = new float[MicroPos.CELL_COUNT];
    private final float[] kineticTheoreticalSpeed = new float[MicroPos.CELL_COUNT];
    private final long[] kineticNetwork = new long[MicroPos.CELL_COUNT];
    /**
     * -1 means no source cell; the value is serialized only when it is zero or greater.
     */
    private final int[] kineticSource = new int[MicroPos.CELL_COUNT];
    private final float[] kineticStress = new float[MicroPos.CELL_COUNT];
    private final float[] kineticCapacity = new float[MicroPos.CELL_COUNT];
    private final float[] kineticRawNativeCapacity = new float[MicroPos.CELL_COUNT];
    private final float[] kineticEffectiveNativeCapacity = new float[MicroPos.CELL_COUNT];
    private final float[] kineticImportedCapacity = new float[MicroPos.CELL_COUNT];
    private final int[] kineticNetworkSize = new int[MicroPos.CELL_COUNT];
    private final boolean[] kineticOverstressed = new boolean[MicroPos.CELL_COUNT];
    private final boolean[] kineticGenerator = new boolean[MicroPos.CELL_COUNT];

    /**
     * Cached block-entity NBT per cell, or null when the cell has none; getBlockEntityData hands
     * out copies so callers cannot change the cache.
     */
    private final CompoundTag[] blockEntityData = new CompoundTag[MicroPos.CELL_COUNT];

    /**
     * Bumped once per applied client delta and once per load; stateRevision and
     * blockEntityRevision record the revision at which each cell last changed, so a reader can
     * compare a cell's stamp against a value it saw earlier.
     */
    private long snapshotRevision;
    private final long[] stateRevision = new long[MicroPos.CELL_COUNT];
    private final long[] blockEntityRevision = new long[MicroPos.CELL_COUNT];

    /**
     * The dirty sets are only written on the server (the mark methods ignore the client), while
     * blockEntityCells just mirrors which cells hold a state with a block entity.
     */
    private final BitSet dirtyStateCells = new BitSet(MicroPos.CELL_COUNT);
    private final BitSet blockEntityCells = new BitSet(MicroPos.CELL_COUNT);
    private final BitSet dirtyKineticCells = new BitSet(MicroPos.CELL_COUNT);
    private final BitSet dirtyBlockEntityCells = new BitSet(MicroPos.CELL_COUNT);
    /**
     * Cells whose block-entity data was left out of a full update tag; flushClientDeltas treats
     * them as block-entity dirty until their data has been sent in a delta.
     */
    private final BitSet clientSnapshotContinuationCells = new BitSet(MicroPos.CELL_COUNT);

    /**
     * metadataDirty asks the next flush to send a packet even with no cell changes.
     * persistentSnapshotDirty defers setChanged until the next server flush.
     */
    private boolean metadataDirty;
    private boolean persistentSnapshotDirty;
    /**
     * Round-robin start positions: one for delta packets and one for the block-entity slice of
     * full update tags, so neither always starts at cell 0 and starves later cells.
     */
    private int deltaSendCursor;
    private int fullSnapshotBlockEntityCursor;

    /**
     * A fresh random id per new entity, replaced from NBT on load and regenerated on portable
     * placement; applyClientDelta ignores packets carrying any other id.
     */
    private UUID microspaceId = UUID.randomUUID();
    private boolean backendInitialized;
    private int backendLayoutVersion = BackendLayout.CURRENT_LAYOUT;
    /**
     * Stays UNALLOCATED until assignBackendAllocation is called, and is written to NBT only when
     * it is zero or greater.
     */
    private long backendAllocationIndex = BackendLayout.UNALLOCATED;
    private int occupiedCellCount;
    /**
     * Counts maintenance runs and sets how often runServerMaintenance ensures the backend or syncs
     * from it.
     */
    private int syncTicker;
    private boolean subLevelMoveInProgress;

    /** Set once a portable pickup has been requested. */
    private boolean portablePickupInProgress;
    /** Set after portable placement until the restore is finished. */
    private boolean portableRestorePending;
    /** While set, client snapshots carry no block-entity data. */
    private boolean portableClientMirrorUnsafe;
    /**
     * Starts at Long.MIN_VALUE so the first maintenance call always runs.
     */
    private long lastMaintenanceGameTime = Long.MIN_VALUE;


    /**
     * Fills the arrays so a new entity already matches the reset state that
     * clearKineticSnapshotSilently checks for: all air, no network and source -1.
     */
    public PrecisionSpaceBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.PRECISION_SPACE.get(), pos, state);
        Arrays.fill(states, Blocks.AIR.defaultBlockState());
        Arrays.fill(kineticNetwork, NO_NETWORK);
        Arrays.fill(kineticSource, -1);
    }

    public UUID getMicrospaceId() {
        return microspaceId;
    }

    public boolean isBackendInitialized() {
        return backendInitialized;
    }

    public int getBackendLayoutVersion() {
        return backendLayoutVersion;
    }

    public long getBackendAllocationIndex() {
        return backendAllocationIndex;
    }

    /**
     * Rejects negative indices, and returns without marking anything when the index is unchanged.
     * Once the backend is initialized with an allocation, any other index throws. For example,
     * with index 7 initialized, assigning 7 returns quietly and assigning 8 throws. An
     * uninitialized space may be reassigned freely.
     */
    public void assignBackendAllocation(long allocationIndex) {
        if (allocationIndex < 0L) {
            throw new IllegalArgumentException("Backend allocation index must be non-negative");
        }
        if (backendAllocationIndex == allocationIndex) {
            return;
        }
        if (backendInitialized && backendAllocationIndex >= 0L) {
            throw new IllegalStateException("Cannot move an initialized Precision Space backend allocation");
        }
        this.backendAllocationIndex = allocationIndex;
        markMetadataDirty();
        setChanged();
    }

    /**
     * Returns -1 when no later cell has a block entity, and clamps a negative start to 0. A
     * typical walk is i = nextBlockEntityCell(0); i >= 0; i = nextBlockEntityCell(i + 1).
     */
    public int nextBlockEntityCell(int fromIndex) {
        return blockEntityCells.nextSetBit(Math.max(0, fromIndex));
    }

    public int blockEntityCellCount() {
        return blockEntityCells.cardinality();
    }

    /**
     * On the server this only marks metadata dirty, so persisting and telling clients wait for the
     * next flushClientDeltas.
     */
    public void setBackendInitialized(boolean backendInitialized) {
        if (this.backendInitialized == backendInitialized) {
            return;
        }
        this.backendInitialized = backendInitialized;
        markMetadataDirty();
    }

    public BlockState getState(int index) {
        return states[index];
    }

    public BlockState getState(MicroPos pos) {
        return states[pos.index()];
    }

    public boolean isEmpty(MicroPos pos) {
        return getState(pos).isAir();
    }

    public boolean isKinetic(int index) {
        return kinetic[index];
    }

    public boolean isKinetic(MicroPos pos) {
        return isKinetic(pos.index());
    }

    public float getKineticSpeed(int index) {
        return kineticSpeed[index];
    }

    public float getKineticSpeed(MicroPos pos) {
        return getKineticSpeed(pos.index());
    }

    public float getKineticTheoreticalSpeed(int index) {
        return kineticTheoreticalSpeed[index];
    }

    public long getKineticNetwork(int index) {
        return kineticNetwork[index];
    }

    public int getKineticSource(int index) {
        return kineticSource[index];
    }

    public float getKineticStress(int index) {
        return kineticStress[index];
    }

    public float getKineticCapacity(int index) {
        return kineticCapacity[index];
    }

    public float getKineticRawNativeCapacity(int index) {
        return kineticRawNativeCapacity[index];
    }

    public float getKineticEffectiveNativeCapacity(int index) {
        return kineticEffectiveNativeCapacity[index];
    }

    public float getKineticImportedCapacity(int index) {
        return kineticImportedCapacity[index];
    }

    public int getKineticNetworkSize(int index) {
        return kineticNetworkSize[index];
    }

    public boolean isKineticOverstressed(int index) {
        return kineticOverstressed[index];
    }

    public boolean isKineticGenerator(int index) {
        return kineticGenerator[index];
    }

    public CompoundTag getBlockEntityData(int index) {
        CompoundTag tag = blockEntityData[index];
        return tag == null ? null : tag.copy();
    }

    public long getSnapshotRevision() {
        return snapshotRevision;
    }

    public long getStateRevision(int index) {
        return stateRevision[index];
    }

    public long getBlockEntityRevision(int index) {
        return blockEntityRevision[index];
    }

    public boolean isStateCellDirty(int index) {
        return dirtyStateCells.get(index);
    }

    /**
     * Same walking pattern as nextBlockEntityCell; returns -1 once no dirty state cells remain.
     */
    public int nextDirtyStateCell(int fromIndex) {
        return dirtyStateCells.nextSetBit(Math.max(0, fromIndex));
    }

    /**
     * Stores a copy of the given block-entity data and marks the cell for client sync.
     * Returns whether the stored data changed.
     */
    public boolean setBlockEntityDataSilently(int index, CompoundTag data) {
        // Objects.equals compares tag contents, so storing an equal tag, or null over null,
        // returns false and sets no dirty bit. Nothing is flushed here; the dirty bit waits for
        // the next flushClientDeltas.
        CompoundTag old = blockEntityData[index];
        if (Objects.equals(old, data)) {
            return false;
        }
        blockEntityData[index] = data == null ? null : data.copy();
        markBlockEntityDirty(index);
        return true;
    }

    /**
     * Stores the supplied tag without copying it, so callers must not mutate it afterwards.
     * Returns whether the stored data changed.
     */
    public boolean setOwnedBlockEntityDataSilently(int index, CompoundTag data) {
        // Uses the same equality short-circuit as the copying variant, but the cache now shares
        // the caller's tag object.
        CompoundTag old = blockEntityData[index];
        if (Objects.equals(old, data)) {
            return false;
        }
        blockEntityData[index] = data;
        markBlockEntityDirty(index);
        return true;
    }

    public boolean clearBlockEntityDataSilently(int index) {
        // An already-empty cell returns false without being marked, so clearing nothing sends
        // nothing.
        if (blockEntityData[index] == null) {
            return false;
        }
        blockEntityData[index] = null;
        markBlockEntityDirty(index);
        return true;
    }

    /**
     * Places a state into an empty cell. On the server this goes through the backend; elsewhere only the
     * local snapshot is updated.
     */
    public boolean setState(MicroPos pos, BlockState state) {
        // Only empty cells accept a state; an occupied cell returns false and is left untouched.
        if (!states[pos.index()].isAir()) {
            return false;
        }

        // The server delegates to MicrospaceManager.setState and returns its result. A client, or
        // an entity with no level yet, writes the local snapshot directly.
        if (level != null && !level.isClientSide) {
            return MicrospaceManager.setState(this, pos, state);
        }

        setSnapshotState(pos, state);
        return true;
    }

    public int occupiedCellCount() {
        return occupiedCellCount;
    }

    /**
     * Applies the state and drops kinetic and block-entity data when the new state has no block
     * entity. markAndSync then flushes deltas at once on the server, or bumps the revision on the
     * client.
     */
    public void setSnapshotState(MicroPos pos, BlockState state) {
        int index = pos.index();
        updateSnapshotState(index, state);
        if (!state.hasBlockEntity()) {
            clearKineticSnapshotSilently(index);
            clearBlockEntityDataSilently(index);
        }
        markAndSync();
    }

    /**
     * The same as setSnapshotState but without markAndSync; the dirty bits it sets wait for a
     * later flush.
     */
    public void setSnapshotStateSilently(MicroPos pos, BlockState state) {
        int index = pos.index();
        updateSnapshotState(index, state);
        if (!state.hasBlockEntity()) {
            clearKineticSnapshotSilently(index);
            clearBlockEntityDataSilently(index);
        }
    }

    /**
     * An equal state returns early, so no dirty bit is set and no revision is needed.
     * occupiedCellCount moves only on an air/non-air transition: stone to dirt leaves it
     * unchanged, while air to stone adds 1.
     */
    private void updateSnapshotState(int index, BlockState state) {
        BlockState previous = states[index];
        if (previous.equals(state)) {
            return;
        }
        boolean wasOccupied = !previous.isAir();
        boolean nowOccupied = !state.isAir();
        states[index] = state;
        blockEntityCells.set(index, state.hasBlockEntity());
        if (wasOccupied != nowOccupied) {
            occupiedCellCount += nowOccupied ? 1 : -1;
        }
        // On the server this also sets persistentSnapshotDirty, so the next flush calls
        // setChanged.
        markStateDirty(index);
    }

    public boolean setKineticSnapshotSilently(int index, float speed, float theoreticalSpeed,
                                              long network, int source, float stress, float capacity,
                                              float rawNativeCapacity, float effectiveNativeCapacity,
                                              float importedCapacity, int networkSize,
                                              boolean overstressed, boolean generator) {
        // Float.compare is used instead of ==, so NaN counts as equal to NaN while 0.0 and -0.0
        // count as different. A cell that was not yet kinetic always counts as changed.
        boolean changed = !kinetic[index]
                || Float.compare(kineticSpeed[index], speed) != 0
                || Float.compare(kineticTheoreticalSpeed[index], theoreticalSpeed) != 0
                || kineticNetwork[index] != network
                || kineticSource[index] != source
                || Float.compare(kineticStress[index], stress) != 0
                || Float.compare(kineticCapacity[index], capacity) != 0
                || Float.compare(kineticRawNativeCapacity[index], rawNativeCapacity) != 0
                || Float.compare(kineticEffectiveNativeCapacity[index], effectiveNativeCapacity) != 0
                || Float.compare(kineticImportedCapacity[index], importedCapacity) != 0
                || kineticNetworkSize[index] != networkSize
                || kineticOverstressed[index] != overstressed
                || kineticGenerator[index] != generator;
        // All fields are written even when nothing changed; only the dirty mark and the return
        // value depend on changed.
        kinetic[index] = true;
        kineticSpeed[index] = speed;
        kineticTheoreticalSpeed[index] = theoreticalSpeed;
        kineticNetwork[index] = network;
        kineticSource[index] = source;
        kineticStress[index] = stress;
        kineticCapacity[index] = capacity;
        kineticRawNativeCapacity[index] = rawNativeCapacity;
        kineticEffectiveNativeCapacity[index] = effectiveNativeCapacity;
        kineticImportedCapacity[index] = importedCapacity;
        kineticNetworkSize[index] = networkSize;
        kineticOverstressed[index] = overstressed;
        kineticGenerator[index] = generator;
        if (changed) {
            markKineticDirty(index);
        }
        return changed;
    }

    public boolean clearKineticSnapshotSilently(int index) {
        // A cell already at the reset values returns false, so repeated clears set no dirty bit.
        if (!kinetic[index] && Float.compare(kineticSpeed[index], 0.0F) == 0
                && Float.compare(kineticTheoreticalSpeed[index], 0.0F) == 0
                && kineticNetwork[index] == NO_NETWORK
                && kineticSource[index] == -1
                && Float.compare(kineticStress[index], 0.0F) == 0
                && Float.compare(kineticCapacity[index], 0.0F) == 0
                && Float.compare(kineticRawNativeCapacity[index], 0.0F) == 0
                && Float.compare(kineticEffectiveNativeCapacity[index], 0.0F) == 0
                && Float.compare(kineticImportedCapacity[index], 0.0F) == 0
                && kineticNetworkSize[index] == 0
                && !kineticOverstressed[index]
                && !kineticGenerator[index]) {
            return false;
        }
        kinetic[index] = false;
        kineticSpeed[index] = 0.0F;
        kineticTheoreticalSpeed[index] = 0.0F;
        kineticNetwork[index] = NO_NETWORK;
        kineticSource[index] = -1;
        kineticStress[index] = 0.0F;
        kineticCapacity[index] = 0.0F;
        kineticRawNativeCapacity[index] = 0.0F;
        kineticEffectiveNativeCapacity[index] = 0.0F;
        kineticImportedCapacity[index] = 0.0F;
        kineticNetworkSize[index] = 0;
        kineticOverstressed[index] = false;
        kineticGenerator[index] = false;
        markKineticDirty(index);
        return true;
    }

    public void markAndSync() {
        // With no level attached there is nothing to sync; on the client the revision bump is the
        // only signal readers get.
        if (level == null) {
            return;
        }
        if (level.isClientSide) {
            snapshotRevision++;
        } else {
            flushClientDeltas();
        }
    }

    /**
     * Sends pending state, kinetic and block-entity changes in size-bounded packets, continuing round-robin
     * from the first cell that did not fit.
     */
    public void flushClientDeltas() {
        if (!(level instanceof ServerLevel serverLevel)) {
            return;
        }
        // Saving is deferred to here, so many state writes in one step cause a single setChanged.
        if (persistentSnapshotDirty) {
            setChanged();
            persistentSnapshotDirty = false;
        }

        // A clone is taken so the union of all pending work does not alter dirtyStateCells itself.
        BitSet changedCells = (BitSet) dirtyStateCells.clone();
        changedCells.or(dirtyKineticCells);
        changedCells.or(dirtyBlockEntityCells);
        changedCells.or(clientSnapshotContinuationCells);
        // With no cell work and no metadata change the method sends nothing and leaves the cursor
        // where it was.
        if (!metadataDirty && changedCells.isEmpty()) {
            return;
        }

        // Inside a Sable sub-level, the vanilla block update makes the client receive
        // getUpdateTag, which carries states, kinetics and block-entity data. The per-cell dirty
        // sets and metadata flag are therefore cleared here instead of being sent as deltas.
        if (requiresFullSnapshotTransport(serverLevel)) {
            BlockState hostState = getBlockState();
            serverLevel.sendBlockUpdated(worldPosition, hostState, hostState, Block.UPDATE_CLIENTS);
            clearClientDirtyState();
            clientSnapshotContinuationCells.clear();
            return;
        }

        List<MicrospaceDeltaPayload.CellDelta> deltas = new ArrayList<>();
        // The running size estimate starts at the packet's fixed overhead, and each cell adds its
        // own conservative encoded size.
        int packetBytes = MicrospaceDeltaPayload.conservativePacketBaseBytes();
        int visited = 0;
        // floorMod keeps the stored cursor inside 0 to CELL_COUNT - 1. The loop then visits each
        // cell at most once, wrapping past the end: starting at CELL_COUNT - 1, it visits that
        // cell, then 0, 1, and so on.
        int cursor = Math.floorMod(this.deltaSendCursor, MicroPos.CELL_COUNT);
        int nextCursor = cursor;

        /*
         * Pack cells by their estimated encoded size until the packet budget is reached.
         */
        while (visited < MicroPos.CELL_COUNT) {
            int index = (cursor + visited) % MicroPos.CELL_COUNT;
            visited++;
            // Moves past each visited cell, so a loop that finishes without a break resumes next
            // time at the starting cell. For example, starting at 5, the last visited cell is 4
            // and the next cursor is 5.
            nextCursor = (index + 1) % MicroPos.CELL_COUNT;

            boolean stateDirty = dirtyStateCells.get(index);
            boolean kineticDirty = dirtyKineticCells.get(index);
            // Continuation cells are resent exactly like block-entity changes.
            boolean blockEntityDirty = dirtyBlockEntityCells.get(index) || clientSnapshotContinuationCells.get(index);
            if (!stateDirty && !kineticDirty && !blockEntityDirty) {
                continue;
            }

            int flags = 0;
            BlockState state = null;
            MicrospaceDeltaPayload.KineticDelta kineticDelta = null;
            CompoundTag blockEntitySnapshot = null;
            int blockEntityNbtBytes = 0;

            if (stateDirty) {
                flags |= MicrospaceDeltaPayload.FLAG_STATE;
                state = states[index];
            }
            if (kineticDirty) {
                flags |= MicrospaceDeltaPayload.FLAG_KINETIC;
                // When the cell is no longer kinetic, FLAG_KINETIC is sent with a null
                // KineticDelta, which applyClientDelta reads as a clear.
                if (kinetic[index]) {
                    kineticDelta = new MicrospaceDeltaPayload.KineticDelta(
                            kineticSpeed[index],
                            kineticTheoreticalSpeed[index],
                            kineticNetwork[index],
                            kineticSource[index],
                            kineticStress[index],
                            kineticCapacity[index],
                            kineticRawNativeCapacity[index],
                            kineticEffectiveNativeCapacity[index],
                            kineticImportedCapacity[index],
                            kineticNetworkSize[index],
                            kineticOverstressed[index],
                            kineticGenerator[index]);
                }
            }
            if (blockEntityDirty) {
                flags |= MicrospaceDeltaPayload.FLAG_BLOCK_ENTITY;
                CompoundTag data = blockEntityData[index];
                // The packet gets its own copy, so later edits to the cache cannot change what is
                // encoded.
                blockEntitySnapshot = data == null ? null : data.copy();
                blockEntityNbtBytes = MicrospaceDeltaPayload.encodedNetworkNbtBytes(blockEntitySnapshot, MicrospaceDeltaPayload.MAX_SINGLE_BLOCK_ENTITY_NBT_BYTES);
                if (blockEntityNbtBytes > MicrospaceDeltaPayload.MAX_SINGLE_BLOCK_ENTITY_NBT_BYTES) {
                    /*
                     * The cached client copy is too large to send; drop it so sync memory stays bounded.
                     */
                    GaltaRia.LOGGER.warn(
                            "Dropping oversized cached client NBT for microspace {} cell {} (> {} KiB)",
                            microspaceId, index, 128);
                    // The cell still goes out with FLAG_BLOCK_ENTITY and null data, so the client
                    // drops its copy too, and the size estimate counts only 1 byte for it.
                    blockEntityData[index] = null;
                    blockEntitySnapshot = null;
                    blockEntityNbtBytes = 1;
                }
            }

            MicrospaceDeltaPayload.CellDelta fullCell = new MicrospaceDeltaPayload.CellDelta(
                    index, flags, state, kineticDelta, blockEntitySnapshot);
            int fullCellBytes = MicrospaceDeltaPayload.conservativeCellEncodedBytes(fullCell, blockEntityNbtBytes);
            // A whole cell that fits is added, and only the flags it actually carried are cleared.
            if (packetBytes + fullCellBytes <= MicrospaceDeltaPayload.TARGET_MAX_ENCODED_BYTES) {
                deltas.add(fullCell);
                packetBytes += fullCellBytes;
                clearSentDirtyFlags(index, flags);
                continue;
            }

            /*
             * Send the state and kinetic parts now if they fit; the block-entity part stays dirty for a later packet.
             */
            int immediateFlags = flags & ~MicrospaceDeltaPayload.FLAG_BLOCK_ENTITY;
            // If even the state and kinetic parts do not fit, nothing is sent for this cell and
            // all of its dirty bits stay set.
            if (immediateFlags != 0) {
                MicrospaceDeltaPayload.CellDelta immediateCell = new MicrospaceDeltaPayload.CellDelta(
                        index, immediateFlags, state, kineticDelta, null);
                int immediateBytes = MicrospaceDeltaPayload.conservativeCellEncodedBytes(immediateCell, 0);
                if (packetBytes + immediateBytes <= MicrospaceDeltaPayload.TARGET_MAX_ENCODED_BYTES) {
                    deltas.add(immediateCell);
                    packetBytes += immediateBytes;
                    clearSentDirtyFlags(index, immediateFlags);
                }
            }
            // Each call sends at most one packet and stops at the first cell that does not fit, so
            // the next flush starts again at this cell and later dirty cells wait for it.
            nextCursor = index; // this cell still has retained dirty work
            break;
        }

        // A packet goes out with an empty cell list when only metadata changed. The >> 4 turns
        // block coordinates into chunk coordinates and rounds toward negative infinity: x = -17
        // gives chunk -2.
        if (!deltas.isEmpty() || metadataDirty) {
            PacketDistributor.sendToPlayersTrackingChunk(
                    serverLevel,
                    new ChunkPos(worldPosition.getX() >> 4, worldPosition.getZ() >> 4),
                    new MicrospaceDeltaPayload(worldPosition, microspaceId, backendInitialized, backendLayoutVersion, backendAllocationIndex, portableRestorePending, deltas));
            /*
             * The delta packet carries the full UUID/init/layout/allocation/restore metadata.
             */
            metadataDirty = false;
        }
        deltaSendCursor = nextCursor;
    }

    /**
     * Clears exactly the parts named in flags. The block-entity flag also ends any pending
     * continuation for the cell, since its data has now gone out.
     */
    private void clearSentDirtyFlags(int index, int flags) {
        if ((flags & MicrospaceDeltaPayload.FLAG_STATE) != 0) {
            dirtyStateCells.clear(index);
        }
        if ((flags & MicrospaceDeltaPayload.FLAG_KINETIC) != 0) {
            dirtyKineticCells.clear(index);
        }
        if ((flags & MicrospaceDeltaPayload.FLAG_BLOCK_ENTITY) != 0) {
            dirtyBlockEntityCells.clear(index);
            clientSnapshotContinuationCells.clear(index);
        }
    }

    private boolean requiresFullSnapshotTransport(ServerLevel serverLevel) {
        try {
            // Containment in any Sable sub-level selects full block updates, and so does any
            // Throwable raised while resolving it.
            return SableCompanion.INSTANCE.getContaining(serverLevel, this.worldPosition) != null;
        } catch (Throwable throwable) {
            /*
             * If Sable containment cannot be resolved, fall back to full block-update snapshots.
             */
            GaltaRia.LOGGER.debug(
                    "Could not resolve Sable containment for Precision Space {}; using full snapshot transport",
                    microspaceId, throwable);
            return true;
        }
    }

    /**
     * The continuation set is not touched here; flushClientDeltas clears it separately on the
     * full-snapshot path.
     */
    private void clearClientDirtyState() {
        dirtyStateCells.clear();
        dirtyKineticCells.clear();
        dirtyBlockEntityCells.clear();
        metadataDirty = false;
    }

    public void applyClientDelta(MicrospaceDeltaPayload payload) {
        // Ignored with no level, on the server, and for a delta whose id differs from this
        // entity's current microspaceId.
        if (level == null || !level.isClientSide || !microspaceId.equals(payload.microspaceId())) {
            return;
        }

        // All cells in one payload share a single revision number, and the metadata fields are
        // overwritten wholesale from the payload.
        long revision = ++snapshotRevision;
        backendInitialized = payload.backendInitialized();
        backendLayoutVersion = payload.backendLayoutVersion();
        backendAllocationIndex = payload.backendAllocationIndex();
        portableRestorePending = payload.portableRestorePending();

        for (MicrospaceDeltaPayload.CellDelta delta : payload.cells()) {
            int index = delta.index();
            int flags = delta.flags();

            if ((flags & MicrospaceDeltaPayload.FLAG_STATE) != 0) {
                // A null state in a delta is read as air.
                BlockState state = delta.state() == null ? Blocks.AIR.defaultBlockState() : delta.state();
                updateClientSnapshotState(index, state);
                stateRevision[index] = revision;
                // A state change also stamps the block-entity revision, because the meaning of
                // that cell's data changes with its state.
                blockEntityRevision[index] = revision;
                // Parts are applied in the order state, kinetic, block entity. A delta that
                // carries both a block-entity-free state and block-entity data therefore ends with
                // the payload's data stored.
                if (!state.hasBlockEntity()) {
                    clearClientKineticSnapshot(index);
                    blockEntityData[index] = null;
                    blockEntityRevision[index] = revision;
                }
            }

            if ((flags & MicrospaceDeltaPayload.FLAG_KINETIC) != 0) {
                MicrospaceDeltaPayload.KineticDelta kineticDelta = delta.kinetic();
                if (kineticDelta == null) {
                    clearClientKineticSnapshot(index);
                } else {
                    kinetic[index] = true;
                    kineticSpeed[index] = kineticDelta.speed();
                    kineticTheoreticalSpeed[index] = kineticDelta.theoreticalSpeed();
                    kineticNetwork[index] = kineticDelta.network();
                    kineticSource[index] = kineticDelta.source();
                    kineticStress[index] = kineticDelta.stress();
                    kineticCapacity[index] = kineticDelta.capacity();
                    kineticRawNativeCapacity[index] = kineticDelta.rawNativeCapacity();
                    kineticEffectiveNativeCapacity[index] = kineticDelta.effectiveNativeCapacity();
                    kineticImportedCapacity[index] = kineticDelta.importedCapacity();
                    kineticNetworkSize[index] = kineticDelta.networkSize();
                    kineticOverstressed[index] = kineticDelta.overstressed();
                    kineticGenerator[index] = kineticDelta.generator();
                }
            }

            if ((flags & MicrospaceDeltaPayload.FLAG_BLOCK_ENTITY) != 0) {
                CompoundTag data = delta.blockEntityData();
                blockEntityData[index] = data == null ? null : data.copy();
                blockEntityRevision[index] = revision;
            }
        }
    }

    /**
     * Unlike updateSnapshotState, this has no equality short-circuit and marks nothing dirty, so
     * client writes are never queued for sending.
     */
    private void updateClientSnapshotState(int index, BlockState state) {
        boolean wasOccupied = !states[index].isAir();
        boolean nowOccupied = !state.isAir();
        states[index] = state;
        blockEntityCells.set(index, state.hasBlockEntity());
        if (wasOccupied != nowOccupied) {
            occupiedCellCount += nowOccupied ? 1 : -1;
        }
    }

    private void clearClientKineticSnapshot(int index) {
        kinetic[index] = false;
        kineticSpeed[index] = 0.0F;
        kineticTheoreticalSpeed[index] = 0.0F;
        kineticNetwork[index] = NO_NETWORK;
        kineticSource[index] = -1;
        kineticStress[index] = 0.0F;
        kineticCapacity[index] = 0.0F;
        kineticRawNativeCapacity[index] = 0.0F;
        kineticEffectiveNativeCapacity[index] = 0.0F;
        kineticImportedCapacity[index] = 0.0F;
        kineticNetworkSize[index] = 0;
        kineticOverstressed[index] = false;
        kineticGenerator[index] = false;
    }

    /**
     * All four mark methods act only on the server; on a client, or with no level, they change
     * nothing, except that markMetadataDirty calls setChanged directly.
     */
    private void markStateDirty(int index) {
        if (level != null && !level.isClientSide) {
            dirtyStateCells.set(index);
            persistentSnapshotDirty = true;
        }
    }

    private void markKineticDirty(int index) {
        if (level != null && !level.isClientSide) {
            dirtyKineticCells.set(index);
        }
    }

    private void markBlockEntityDirty(int index) {
        if (level != null && !level.isClientSide) {
            dirtyBlockEntityCells.set(index);
        }
    }

    private void markMetadataDirty() {
        if (level != null && !level.isClientSide) {
            metadataDirty = true;
            persistentSnapshotDirty = true;
        } else {
            setChanged();
        }
    }

    public void syncFromBackendNow() {
        // Runs only on the server with an initialized backend; otherwise there is nothing to read
        // from.
        if (level != null && !level.isClientSide && backendInitialized) {
            MicrospaceManager.syncFromBackend(this);
        }
    }

    public void destroyBackend() {
        // The order matters: destroy the backend, clear the flag (which marks metadata dirty),
        // then flush so tracking clients see the uninitialized state right away.
        if (level != null && !level.isClientSide && backendInitialized) {
            MicrospaceManager.destroy(this);
            setBackendInitialized(false);
            flushClientDeltas();
        }
    }

    @Override
    public void onLoad() {
        super.onLoad();
        // Backend state is not allocated here.
    }

    /**
     * Builds the portable item payload: the saved data with the backend flag cleared and the restore flag removed,
     * plus the block-entity data captured for every cell.
     */
    public CompoundTag createPortableData(HolderLookup.Provider provider) {
        // Syncs from the backend first so the saved cells match the live backend.
        if (level != null && !level.isClientSide) {
            syncFromBackendNow();
        }
        // saveCustomOnly goes through saveAdditional, so this holds only the writePersistentData
        // fields; kinetics are not part of the portable data.
        CompoundTag portable = saveCustomOnly(provider);
        // Forced to false so a placed copy starts without a backend.
        portable.putBoolean(TAG_BACKEND_INITIALIZED, false);
        portable.remove(TAG_PORTABLE_RESTORE_PENDING);

        ListTag fullBlockEntities = new ListTag();
        for (int i = 0; i < MicroPos.CELL_COUNT; i++) {
            // Asks MicrospaceManager for each cell's data and skips nulls. The list uses the same
            // BlockEntities key and entry shape that loadAdditional reads into blockEntityData.
            CompoundTag snapshot = MicrospaceManager.capturePortableBlockEntityData(this, i);
            if (snapshot != null) {
                CompoundTag entry = new CompoundTag();
                entry.putInt(TAG_INDEX, i);
                entry.put(TAG_BLOCK_ENTITY_DATA, snapshot);
                fullBlockEntities.add(entry);
            }
        }
        portable.put(TAG_BLOCK_ENTITIES, fullBlockEntities);
        return portable;
    }

    public void prepareForPortablePickup() {
        portablePickupInProgress = true;
    }

    public boolean isPortablePickupInProgress() {
        return portablePickupInProgress;
    }

    /**
     * Gives a placed portable space a fresh identity, resets its backend metadata and marks the restore as pending.
     */
    public void preparePortablePlacement() {
        // The fresh id makes any delta still addressed to the old id get ignored by
        // applyClientDelta. portableClientMirrorUnsafe keeps block-entity data out of update tags
        // until markPortableClientMirrorSafe is called.
        this.microspaceId = UUID.randomUUID();
        this.backendInitialized = false;
        this.backendLayoutVersion = BackendLayout.CURRENT_LAYOUT;
        this.backendAllocationIndex = BackendLayout.UNALLOCATED;
        this.portableRestorePending = true;
        this.portableClientMirrorUnsafe = true;
        markMetadataDirty();
    }

    public boolean isPortableRestorePending() {
        return portableRestorePending;
    }

    public void finishPortableRestore() {
        // This clears only the restore flag; block-entity data in client snapshots stays withheld
        // until markPortableClientMirrorSafe is called separately.
        this.portableRestorePending = false;
        markMetadataDirty();
    }

    /** Drops all cached block-entity data along with its pending client sync work. */
    public void discardPortableRestoreBlockEntityData() {
        // No dirty bits are set, so clients are not sent nulls for these cells.
        Arrays.fill(blockEntityData, null);
        dirtyBlockEntityCells.clear();
        clientSnapshotContinuationCells.clear();
    }

    /**
     * Allows block-entity data in client snapshots again after a portable placement.
     */
    public void markPortableClientMirrorSafe() {
        this.portableClientMirrorUnsafe = false;
    }

    public void prepareForSubLevelMove() {
        // Syncs first so the snapshot is current before the move. The flag then keeps
        // onChunkUnloaded from releasing the backend while the move is under way.
        if (level != null && !level.isClientSide) {
            syncFromBackendNow();
            subLevelMoveInProgress = true;
            setChanged();
        }
    }

    public void finishSubLevelMove() {
        // The flag is cleared on both sides. The server then ensures the backend, finalizes the
        // relocation, and reads the backend back, in that order.
        subLevelMoveInProgress = false;
        if (level != null && !level.isClientSide) {
            MicrospaceManager.ensure(this);
            MicrospaceManager.finalizeSubLevelRelocation(this);
            MicrospaceManager.syncFromBackend(this);
            setChanged();
        }
    }

    public boolean isSubLevelMoveInProgress() {
        return subLevelMoveInProgress;
    }

    /**
     * Sable actor tick. Maintenance runs at most once per game tick, so this and the regular
     * block entity ticker may both fire.
     */
    public void sable$tick(ServerSubLevel subLevel) {
        if (level != null && !level.isClientSide) {
            runServerMaintenance(level);
        }
    }

    @Override
    public void onChunkUnloaded() {
        // During a sub-level move the chunk unload is part of the move, so the backend is neither
        // flushed nor released.
        if (level != null && !level.isClientSide && !subLevelMoveInProgress) {
            MicrospaceManager.flushPendingItemEjections(this);
            MicrospaceManager.release(this);
        }
        super.onChunkUnloaded();
    }

    public static void serverTick(Level level, BlockPos pos, BlockState state, PrecisionSpaceBlockEntity space) {
        // Client ticks do nothing, so all backend work happens on the server.
        if (level.isClientSide) {
            return;
        }

        space.runServerMaintenance(level);
    }

    private void runServerMaintenance(Level tickingLevel) {
        long gameTime = tickingLevel.getGameTime();
        // Both tick paths may call this within one game tick; comparing against the last game time
        // lets only the first call do the work.
        if (lastMaintenanceGameTime == gameTime) {
            return;
        }
        lastMaintenanceGameTime = gameTime;

        // Pending item ejections are flushed on every run, before the periodic steps.
        MicrospaceManager.flushPendingItemEjections(this);
        boolean ensuredThisTick = false;

        // syncTicker is tested before it is incremented, so ensure runs when the old value is 0,
        // 32, 64 and so on. The % 5 check then uses the new value. Old 4 gives new 5 and a sync.
        // Old 64 ensures, and new 65 is skipped even though it is a multiple of 5.
        if ((syncTicker++ & 31) == 0) {
            MicrospaceManager.ensure(this);
            ensuredThisTick = true;
        }
        if (!ensuredThisTick && (syncTicker % 5) == 0 && backendInitialized) {
            MicrospaceManager.syncFromBackend(this);
        }
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider provider) {
        super.saveAdditional(tag, provider);
        writePersistentData(tag);
    }

    private void writePersistentData(CompoundTag tag) {
        // Only non-air cells are written. The allocation is written only when assigned, and the
        // restore flag only when true, so a missing key reads back as unallocated or false.
        tag.putUUID(TAG_MICROSPACE_ID, microspaceId);
        tag.putBoolean(TAG_BACKEND_INITIALIZED, backendInitialized);
        tag.putInt(TAG_BACKEND_LAYOUT, backendLayoutVersion);
        if (backendAllocationIndex >= 0L) {
            tag.putLong(TAG_BACKEND_ALLOCATION, backendAllocationIndex);
        }
        if (portableRestorePending) {
            tag.putBoolean(TAG_PORTABLE_RESTORE_PENDING, true);
        }

        ListTag cells = new ListTag();
        for (int i = 0; i < states.length; i++) {
            BlockState state = states[i];
            if (!state.isAir()) {
                CompoundTag cell = new CompoundTag();
                cell.putInt(TAG_INDEX, i);
                cell.put(TAG_STATE, NbtUtils.writeBlockState(state));
                cells.add(cell);
            }
        }
        tag.put(TAG_CELLS, cells);
    }

    /**
     * Adds kinetic data and a size-bounded set of block-entity data to the client update tag. When entries are
     * left out, the snapshot is marked partial and, if deltas are in use, those cells are queued for continuation.
     */
    private void writeClientSnapshotData(CompoundTag tag) {
        // Builds the kinetic list; the Network and Source keys are left out for their sentinel
        // values, and loadAdditional reads the absence back as the sentinel.
        ListTag kinetics = new ListTag();
        for (int i = 0; i < kinetic.length; i++) {
            if (kinetic[i]) {
                CompoundTag data = new CompoundTag();
                data.putInt(TAG_INDEX, i);
                data.putFloat(TAG_SPEED, kineticSpeed[i]);
                data.putFloat(TAG_THEORETICAL_SPEED, kineticTheoreticalSpeed[i]);
                if (kineticNetwork[i] != NO_NETWORK) {
                    data.putLong(TAG_NETWORK, kineticNetwork[i]);
                }
                if (kineticSource[i] >= 0) {
                    data.putInt(TAG_SOURCE, kineticSource[i]);
                }
                data.putFloat(TAG_STRESS, kineticStress[i]);
                data.putFloat(TAG_CAPACITY, kineticCapacity[i]);
                data.putFloat(TAG_RAW_NATIVE_CAPACITY, kineticRawNativeCapacity[i]);
                data.putFloat(TAG_EFFECTIVE_NATIVE_CAPACITY, kineticEffectiveNativeCapacity[i]);
                data.putFloat(TAG_IMPORTED_CAPACITY, kineticImportedCapacity[i]);
                data.putInt(TAG_NETWORK_SIZE, kineticNetworkSize[i]);
                data.putBoolean(TAG_OVERSTRESSED, kineticOverstressed[i]);
                data.putBoolean(TAG_GENERATOR, kineticGenerator[i]);
                kinetics.add(data);
            }
        }
        tag.put(TAG_KINETICS, kinetics);

        ListTag blockEntities = new ListTag();
        // The empty list and the partial flag together make loadAdditional keep whatever
        // block-entity data the client already holds.
        if (portableRestorePending || portableClientMirrorUnsafe) {
            /*
             * Withhold block-entity data while a portable restore is pending or the client mirror is not yet safe.
             */
            tag.putBoolean(TAG_BLOCK_ENTITY_SNAPSHOT_PARTIAL, true);
            tag.put(TAG_BLOCK_ENTITIES, blockEntities);
            return;
        }

        int blockEntityBytes = 0;
        int visited = 0;
        // Block-entity entries are taken round-robin from the saved cursor, under a total byte
        // budget.
        int cursor = Math.floorMod(fullSnapshotBlockEntityCursor, MicroPos.CELL_COUNT);
        int lastIncludedIndex = -1;
        int firstDeferredIndex = -1;
        boolean partial = false;

        // Continuation is queued only on a server level whose updates go through deltas; inside a
        // sub-level, full updates are the only transport, so nothing is queued.
        boolean queueContinuation = level instanceof ServerLevel serverLevel && !requiresFullSnapshotTransport(serverLevel);

        while (visited < MicroPos.CELL_COUNT) {
            int index = (cursor + visited) % MicroPos.CELL_COUNT;
            visited++;

            CompoundTag snapshot = blockEntityData[index];
            if (snapshot == null) {
                continue;
            }

            /*
             * Entries too large for a single cell are left out of the snapshot.
             */
            int snapshotBytes = MicrospaceDeltaPayload.encodedNetworkNbtBytes(snapshot, MicrospaceDeltaPayload.MAX_SINGLE_BLOCK_ENTITY_NBT_BYTES);
            if (snapshotBytes > MicrospaceDeltaPayload.MAX_SINGLE_BLOCK_ENTITY_NBT_BYTES) {
                partial = true;
                if (queueContinuation) {
                    clientSnapshotContinuationCells.set(index);
                }
                continue;
            }

            // Each entry is estimated as its NBT size plus a fixed 48. If the budget were 1000, a
            // first entry of 600 bytes (648 in total) would be included and a second one would be
            // deferred. A later, smaller entry can still fit, because the loop continues instead
            // of stopping.
            int entryBytes = snapshotBytes + 48;
            if (blockEntityBytes + entryBytes > MicrospaceDeltaPayload.FULL_SNAPSHOT_BLOCK_ENTITY_BUDGET_BYTES) {
                partial = true;
                if (firstDeferredIndex < 0) {
                    firstDeferredIndex = index;
                }
                if (queueContinuation) {
                    clientSnapshotContinuationCells.set(index);
                }
                continue;
            }

            CompoundTag data = new CompoundTag();
            data.putInt(TAG_INDEX, index);
            data.put(TAG_BLOCK_ENTITY_DATA, snapshot.copy());
            blockEntities.add(data);
            blockEntityBytes += entryBytes;
            lastIncludedIndex = index;
        }

        /*
         * Any cell still waiting for continuation keeps the snapshot marked partial.
         */
        if (!clientSnapshotContinuationCells.isEmpty()) {
            partial = true;
        }

        if (partial) {
            tag.putBoolean(TAG_BLOCK_ENTITY_SNAPSHOT_PARTIAL, true);
        }
        tag.put(TAG_BLOCK_ENTITIES, blockEntities);
        // The next snapshot starts at the first deferred cell. Failing that, it starts just after
        // the last included cell, or else one past this snapshot's start. For example, starting at
        // 10 with cells 10 to 20 included and 21 deferred, the next snapshot starts at 21.
        fullSnapshotBlockEntityCursor = firstDeferredIndex >= 0 ? firstDeferredIndex
                : (lastIncludedIndex >= 0 ? (lastIncludedIndex + 1) % MicroPos.CELL_COUNT
                : (cursor + 1) % MicroPos.CELL_COUNT);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider provider) {
        // This reads both saved data and the tag built by getUpdateTag. States and kinetics are
        // always rebuilt from scratch, while cached block-entity data is kept when the tag is
        // marked partial.
        super.loadAdditional(tag, provider);
        Arrays.fill(states, Blocks.AIR.defaultBlockState());
        blockEntityCells.clear();
        occupiedCellCount = 0;
        boolean partialBlockEntitySnapshot = tag.getBoolean(TAG_BLOCK_ENTITY_SNAPSHOT_PARTIAL);
        if (!partialBlockEntitySnapshot) {
            Arrays.fill(blockEntityData, null);
        }
        clearAllKineticSnapshots();

        if (tag.hasUUID(TAG_MICROSPACE_ID)) {
            microspaceId = tag.getUUID(TAG_MICROSPACE_ID);
        }
        backendInitialized = tag.getBoolean(TAG_BACKEND_INITIALIZED);
        // A tag without BackendLayout reads as layout 0 when the backend was initialized, and 1
        // otherwise.
        backendLayoutVersion = tag.contains(TAG_BACKEND_LAYOUT, Tag.TAG_INT)
                ? tag.getInt(TAG_BACKEND_LAYOUT)
                : (backendInitialized ? BackendLayout.LEGACY_LAYOUT : BackendLayout.CURRENT_LAYOUT);
        backendAllocationIndex = tag.contains(TAG_BACKEND_ALLOCATION, Tag.TAG_LONG)
                ? tag.getLong(TAG_BACKEND_ALLOCATION)
                : BackendLayout.UNALLOCATED;
        // Layouts at or below the legacy layout never keep an allocation index, even when the tag
        // carries one.
        if (backendLayoutVersion <= BackendLayout.LEGACY_LAYOUT) {
            backendAllocationIndex = BackendLayout.UNALLOCATED;
        }
        portableRestorePending = tag.getBoolean(TAG_PORTABLE_RESTORE_PENDING);

        ListTag cells = tag.getList(TAG_CELLS, Tag.TAG_COMPOUND);
        for (int i = 0; i < cells.size(); i++) {
            CompoundTag cell = cells.getCompound(i);
            int index = cell.getInt(TAG_INDEX);
            // Entries with an out-of-range index or no State compound are skipped, so those cells
            // stay air.
            if (index >= 0 && index < states.length && cell.contains(TAG_STATE, Tag.TAG_COMPOUND)) {
                BlockState loadedState = NbtUtils.readBlockState(provider.lookupOrThrow(Registries.BLOCK), cell.getCompound(TAG_STATE));
                states[index] = loadedState;
                blockEntityCells.set(index, loadedState.hasBlockEntity());
                if (!loadedState.isAir()) {
                    occupiedCellCount++;
                }
            }
        }
        if (partialBlockEntitySnapshot) {
            // After a partial snapshot, kept data survives only for cells whose new state still
            // has a block entity.
            for (int i = 0; i < states.length; i++) {
                if (!states[i].hasBlockEntity()) {
                    blockEntityData[i] = null;
                }
            }
        }

        ListTag kinetics = tag.getList(TAG_KINETICS, Tag.TAG_COMPOUND);
        for (int i = 0; i < kinetics.size(); i++) {
            CompoundTag data = kinetics.getCompound(i);
            int index = data.getInt(TAG_INDEX);
            // Kinetic entries for cells without a block-entity state are ignored, so a stale entry
            // cannot mark an empty cell as kinetic.
            if (index >= 0 && index < kinetic.length && states[index].hasBlockEntity()) {
                kinetic[index] = true;
                kineticSpeed[index] = data.getFloat(TAG_SPEED);
                kineticTheoreticalSpeed[index] = data.getFloat(TAG_THEORETICAL_SPEED);
                kineticNetwork[index] = data.contains(TAG_NETWORK) ? data.getLong(TAG_NETWORK) : NO_NETWORK;
                kineticSource[index] = data.contains(TAG_SOURCE) ? data.getInt(TAG_SOURCE) : -1;
                kineticStress[index] = data.getFloat(TAG_STRESS);
                kineticCapacity[index] = data.getFloat(TAG_CAPACITY);
                kineticRawNativeCapacity[index] = data.getFloat(TAG_RAW_NATIVE_CAPACITY);
                kineticEffectiveNativeCapacity[index] = data.getFloat(TAG_EFFECTIVE_NATIVE_CAPACITY);
                kineticImportedCapacity[index] = data.getFloat(TAG_IMPORTED_CAPACITY);
                kineticNetworkSize[index] = data.getInt(TAG_NETWORK_SIZE);
                kineticOverstressed[index] = data.getBoolean(TAG_OVERSTRESSED);
                kineticGenerator[index] = data.getBoolean(TAG_GENERATOR);
            }
        }

        ListTag blockEntities = tag.getList(TAG_BLOCK_ENTITIES, Tag.TAG_COMPOUND);
        for (int i = 0; i < blockEntities.size(); i++) {
            CompoundTag entry = blockEntities.getCompound(i);
            int index = entry.getInt(TAG_INDEX);
            if (index >= 0 && index < blockEntityData.length && entry.contains(TAG_BLOCK_ENTITY_DATA, Tag.TAG_COMPOUND)) {
                blockEntityData[index] = entry.getCompound(TAG_BLOCK_ENTITY_DATA).copy();
            }
        }

        // Every cell is stamped with the new revision, so readers see a full reload. All dirty and
        // continuation work is dropped because the loaded data is the new baseline.
        snapshotRevision++;
        Arrays.fill(stateRevision, snapshotRevision);
        Arrays.fill(blockEntityRevision, snapshotRevision);
        dirtyStateCells.clear();
        dirtyKineticCells.clear();
        dirtyBlockEntityCells.clear();
        clientSnapshotContinuationCells.clear();
        metadataDirty = false;
        persistentSnapshotDirty = false;
    }

    private void clearAllKineticSnapshots() {
        Arrays.fill(kinetic, false);
        Arrays.fill(kineticSpeed, 0.0F);
        Arrays.fill(kineticTheoreticalSpeed, 0.0F);
        Arrays.fill(kineticNetwork, NO_NETWORK);
        Arrays.fill(kineticSource, -1);
        Arrays.fill(kineticStress, 0.0F);
        Arrays.fill(kineticCapacity, 0.0F);
        Arrays.fill(kineticRawNativeCapacity, 0.0F);
        Arrays.fill(kineticEffectiveNativeCapacity, 0.0F);
        Arrays.fill(kineticImportedCapacity, 0.0F);
        Arrays.fill(kineticNetworkSize, 0);
        Arrays.fill(kineticOverstressed, false);
        Arrays.fill(kineticGenerator, false);
    }

    @Override
    public boolean addToGoggleTooltip(List<Component> tooltip, boolean isPlayerSneaking) {
        // When the engineering goggle bridge is active for this space, it supplies the whole
        // tooltip instead of the summary below.
        if (EngineeringGoggleBridge.isActiveFor(this)) {
            return EngineeringGoggleBridge.addTargetTooltip(this, tooltip, isPlayerSneaking);
        }

        PrecisionGoggleText.title(tooltip, "goggles.galtaria.space.title");
        PrecisionGoggleText.line(tooltip, "goggles.galtaria.space.occupied",
                PrecisionGoggleText.number(occupiedCellCount), PrecisionGoggleText.number(MicroPos.CELL_COUNT));
        PrecisionGoggleText.line(tooltip, "goggles.galtaria.space.backend",
                PrecisionGoggleText.status(backendInitialized));
        if (isPlayerSneaking) {
            PrecisionGoggleText.line(tooltip, "goggles.galtaria.space.id",
                    PrecisionGoggleText.text(microspaceId.toString().substring(0, 8)));
        }
        if (portableRestorePending) {
            PrecisionGoggleText.warning(tooltip, "goggles.galtaria.space.restore_pending");
        }
        return true;
    }

    @Override
    public ItemStack getIcon(boolean isPlayerSneaking) {
        if (EngineeringGoggleBridge.isActiveFor(this)) {
            // An empty icon from the bridge falls back to the default goggle icon.
            ItemStack targetIcon = EngineeringGoggleBridge.getTargetIcon(this, isPlayerSneaking);
            if (!targetIcon.isEmpty()) {
                return targetIcon;
            }
        }
        return IHaveGoggleInformation.super.getIcon(isPlayerSneaking);
    }

    @Override
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        // The packet is built from getUpdateTag, so each block update sends the full client
        // snapshot.
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider provider) {
        // writeClientSnapshotData advances the block-entity cursor and may queue continuation
        // cells, so each call can start the next snapshot's slice at a different cell.
        CompoundTag tag = saveCustomOnly(provider);
        writeClientSnapshotData(tag);
        return tag;
    }

}
