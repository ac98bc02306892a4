/*
 * Bridges redstone between the blocks around this port and one micro cell inside the host
 * PrecisionSpaceBlockEntity on the side opposite FACING. serverTick drives tickBridge. tickBridge
 * looks for the linked cell again every fifth tick, and on every tick while unlinked, then runs a
 * three-state machine. IDLE samples both sides and picks a direction, with the stronger side
 * winning and ties going to the world side. NORMAL_TO_MICRO pushes the strongest world signal into
 * the cell through driveRedstoneBridge. MICRO_TO_NORMAL writes the cell's signal into the block's
 * POWER property. A direction is held for HANDOFF_TICKS after its source falls to 0, and the host
 * bridge for this face is released on relink, unlink, chunk unload and removal.
 */
package dev.galtaria.blockentity;

import com.simibubi.create.api.equipment.goggles.IHaveGoggleInformation;

import dev.galtaria.block.PrecisionRedstonePortBlock;
import dev.galtaria.compat.create.PrecisionGoggleText;
import dev.galtaria.microspace.MicrospaceManager;
import dev.galtaria.registry.ModBlockEntities;

import java.util.List;
import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Two-way redstone bridge state holder for one host boundary face.
 */
public final class PrecisionRedstonePortBlockEntity extends BlockEntity implements IHaveGoggleInformation {
    /**
     * NBT keys for every persisted field; the same tag is also the client update payload.
     */
    private static final String TAG_LINKED_CELL = "LinkedMicroCell";
    private static final String TAG_MODE = "BridgeMode";
    private static final String TAG_NORMAL_INPUT = "NormalInput";
    private static final String TAG_MICRO_INPUT = "MicroInput";
    private static final String TAG_NORMAL_OUTPUT = "NormalOutput";
    private static final String TAG_MICRO_OUTPUT = "MicroOutput";
    private static final String TAG_HANDOFF = "HandoffTicks";

    /**
     * Number of zero-source ticks a direction survives. Starting from 2, the first zero tick
     * leaves 1 and the second reaches 0 and returns to IDLE. Meanwhile the opposite side's input
     * is not read, so it cannot take over the direction.
     */
    private static final int HANDOFF_TICKS = 2;
    /**
     * Cached because Direction.values() returns a new array on each call, and this array is walked
     * every tick.
     */
    private static final Direction[] DIRECTIONS = Direction.values();

    public enum BridgeMode {
        IDLE,
        NORMAL_TO_MICRO,
        MICRO_TO_NORMAL
    }

    /**
     * -1 means unlinked; in tickBridge a negative value forces a relink check on every tick.
     */
    private int linkedMicroCell = -1;
    private BridgeMode mode = BridgeMode.IDLE;

    /**
     * The four signals stay within 0..15: the strongest world signal around the port, the cell's
     * reported signal, the value mirrored into POWER, and the value last driven into the cell.
     */
    private int normalInputSignal;
    private int microInputSignal;
    private int normalOutputSignal;
    private int microOutputSignal;
    private int handoffTicks;
    /**
     * Counts tickBridge calls; it sets both the five-tick relink cadence and the four-tick client
     * sync cadence.
     */
    private int refreshTicker;
    /**
     * Set whenever a tick changes any tracked field, and cleared only when sendClientUpdate runs
     * on the sync cadence.
     */
    private boolean clientSyncDirty;

    public PrecisionRedstonePortBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.PRECISION_REDSTONE_PORT.get(), pos, state);
    }

    public static void serverTick(Level level,
                                  BlockPos pos,
                                  BlockState state,
                                  PrecisionRedstonePortBlockEntity port) {
        // The ticker may also be registered client-side; all bridge logic here runs on the server
        // only.
        if (level.isClientSide) {
            return;
        }
        port.tickBridge();
    }

    private void tickBridge() {
        if (level == null || level.isClientSide) {
            return;
        }

        PrecisionSpaceBlockEntity host = findHost();
        if (host == null) {
            // With the host gone, everything drops to unlinked, IDLE and zero output, including
            // the POWER block state.
            clearBridgeState(true);
            return;
        }

        Direction face = getBlockState().getValue(PrecisionRedstonePortBlock.FACING);
        // Snapshot of every synced field, compared after the state machine runs to decide on
        // setChanged and client sync.
        int oldLinkedMicroCell = linkedMicroCell;
        BridgeMode oldMode = mode;
        int oldNormalInputSignal = normalInputSignal;
        int oldMicroInputSignal = microInputSignal;
        int oldNormalOutputSignal = normalOutputSignal;
        int oldMicroOutputSignal = microOutputSignal;
        int oldHandoffTicks = handoffTicks;

        // The ticker value before the increment is checked, so relinks happen at 0, 5, 10 and so
        // on.
        if ((refreshTicker++ % 5) == 0 || linkedMicroCell < 0) {
            MicrospaceManager.BoundaryRedstoneTarget target =
                    MicrospaceManager.findBoundaryRedstoneTarget(host, face);
            int newCell = target == null ? -1 : target.microCell();
            // A different cell (or none) releases the host's bridge on this face first. The port
            // then restarts in IDLE with both outputs at 0, so a direction chosen for the old cell
            // never carries over.
            if (newCell != linkedMicroCell) {
                MicrospaceManager.clearRedstoneBridge(host, face);
                linkedMicroCell = newCell;
                mode = BridgeMode.IDLE;
                handoffTicks = 0;
                setNormalOutputSignal(0);
                microOutputSignal = 0;
            }
        }

        if (linkedMicroCell < 0) {
            // Passing false resets only local state; there is no linked cell on the host to
            // release.
            clearBridgeState(false);
        } else {
            switch (mode) {
                case IDLE -> tickIdle(host, face);
                case NORMAL_TO_MICRO -> tickNormalToMicro(host, face);
                case MICRO_TO_NORMAL -> tickMicroToNormal(host, face);
            }
        }

        if (oldLinkedMicroCell != linkedMicroCell
                || oldMode != mode
                || oldNormalInputSignal != normalInputSignal
                || oldMicroInputSignal != microInputSignal
                || oldNormalOutputSignal != normalOutputSignal
                || oldMicroOutputSignal != microOutputSignal
                || oldHandoffTicks != handoffTicks) {
            setChanged();
            clientSyncDirty = true;
        }

        // Uses the already-incremented ticker, so batched updates go out at most once every four
        // ticks. setNormalOutputSignal still sends its own update immediately whenever it changes
        // something.
        if ((refreshTicker & 0x3) == 0 && clientSyncDirty) {
            sendClientUpdate();
            clientSyncDirty = false;
        }
    }

    /**
     * Drives 0 into the cell while probing, so the cell's reported input is not this port's own
     * earlier output. Example: world 7 and cell 7 choose NORMAL_TO_MICRO and drive 7. World 3 and
     * cell 9 choose MICRO_TO_NORMAL and set POWER to 9. Both at 0 stay IDLE.
     */
    private void tickIdle(PrecisionSpaceBlockEntity host, Direction face) {
        setNormalOutputSignal(0);
        microOutputSignal = 0;

        MicrospaceManager.RedstoneBridgeStatus micro = MicrospaceManager.driveRedstoneBridge(
                host,
                face,
                linkedMicroCell,
                0
        );
        // An inactive status means the cell no longer bridges; clearing the link makes the next
        // tick search again.
        if (!micro.active()) {
            linkedMicroCell = -1;
            microInputSignal = 0;
            normalInputSignal = 0;
            return;
        }
        linkedMicroCell = micro.microCell();
        microInputSignal = micro.inputSignal();
        normalInputSignal = sampleNormalInput();

        if (normalInputSignal <= 0 && microInputSignal <= 0) {
            return;
        }

        if (normalInputSignal >= microInputSignal) {
            mode = BridgeMode.NORMAL_TO_MICRO;
            handoffTicks = HANDOFF_TICKS;
            applyMicroOutput(host, face, normalInputSignal);
        } else {
            mode = BridgeMode.MICRO_TO_NORMAL;
            handoffTicks = HANDOFF_TICKS;
            setNormalOutputSignal(microInputSignal);
        }
    }

    private void tickNormalToMicro(PrecisionSpaceBlockEntity host, Direction face) {
        // POWER is forced to 0 throughout this mode, and the cell's input is deliberately not
        // sampled.
        setNormalOutputSignal(0);
        normalInputSignal = sampleNormalInput();

        if (normalInputSignal > 0) {
            handoffTicks = HANDOFF_TICKS;
            applyMicroOutput(host, face, normalInputSignal);
            return;
        }

        // With the world source at 0, the cell is driven with 0 while the handoff counts down.
        applyMicroOutput(host, face, 0);
        if (handoffTicks > 0) {
            handoffTicks--;
        }
        if (handoffTicks <= 0) {
            mode = BridgeMode.IDLE;
            // The cell input is reset so that the tooltip does not show a value from before this
            // direction.
            microInputSignal = 0;
        }
    }

    private void tickMicroToNormal(PrecisionSpaceBlockEntity host, Direction face) {
        // The cell is driven with 0 in this mode; the call is made only to read the cell's input
        // signal.
        microOutputSignal = 0;
        MicrospaceManager.RedstoneBridgeStatus micro = MicrospaceManager.driveRedstoneBridge(
                host,
                face,
                linkedMicroCell,
                0
        );
        // Losing the cell drops POWER and the link together, so no stale output stays on the world
        // side.
        if (!micro.active()) {
            linkedMicroCell = -1;
            microInputSignal = 0;
            setNormalOutputSignal(0);
            mode = BridgeMode.IDLE;
            return;
        }
        linkedMicroCell = micro.microCell();
        microInputSignal = micro.inputSignal();

        if (microInputSignal > 0) {
            handoffTicks = HANDOFF_TICKS;
            setNormalOutputSignal(microInputSignal);
            return;
        }

        setNormalOutputSignal(0);
        if (handoffTicks > 0) {
            handoffTicks--;
        }
        if (handoffTicks <= 0) {
            mode = BridgeMode.IDLE;
            normalInputSignal = 0;
        }
    }

    private void applyMicroOutput(PrecisionSpaceBlockEntity host, Direction face, int signal) {
        // Out-of-range requests are pinned, for example 20 becomes 15 and -3 becomes 0.
        int clamped = Mth.clamp(signal, 0, 15);
        MicrospaceManager.RedstoneBridgeStatus status = MicrospaceManager.driveRedstoneBridge(
                host,
                face,
                linkedMicroCell,
                clamped
        );
        // If the manager rejects the drive, the port unlinks and goes IDLE; the next tick then
        // forces a relink check.
        if (!status.active()) {
            linkedMicroCell = -1;
            microOutputSignal = 0;
            mode = BridgeMode.IDLE;
            return;
        }
        linkedMicroCell = status.microCell();
        microOutputSignal = clamped;
    }

    /**
     * Takes the strongest level.getSignal over the five neighbours, skipping the host side.
     * Example: 5 from the east and 12 from above give 12.
     */
    private int sampleNormalInput() {
        if (level == null) {
            return 0;
        }
        int power = 0;
        Direction inward = getBlockState().getValue(PrecisionRedstonePortBlock.FACING).getOpposite();
        for (Direction direction : DIRECTIONS) {
            if (direction == inward) {
                continue;
            }
            power = Math.max(power, level.getSignal(worldPosition.relative(direction), direction));
        }
        return Mth.clamp(power, 0, 15);
    }

    /**
     * Same lookup as the coupler's: the block opposite FACING, only if its chunk is loaded and it
     * is a PrecisionSpaceBlockEntity.
     */
    private PrecisionSpaceBlockEntity findHost() {
        if (level == null) {
            return null;
        }
        Direction outward = getBlockState().getValue(PrecisionRedstonePortBlock.FACING);
        BlockPos hostPos = worldPosition.relative(outward.getOpposite());
        if (!level.isLoaded(hostPos)) {
            return null;
        }
        BlockEntity be = level.getBlockEntity(hostPos);
        return be instanceof PrecisionSpaceBlockEntity host ? host : null;
    }

    public void refreshLinkNow() {
        // Resetting the ticker to 0 forces the relink check on the immediate tickBridge call. The
        // link, direction and outputs are reset, and the host-side bridge is released first, since
        // a relink that finds no cell sees no change.
        refreshTicker = 0;
        clearBridgeState(true);
        if (level != null && !level.isClientSide) {
            tickBridge();
        }
    }

    /**
     * With clearMicro set, the host also releases its bridge for this face when the host is found.
     * The fields are zeroed before setNormalOutputSignal, so the neighbour and client updates it
     * may send already see the cleared state.
     */
    private void clearBridgeState(boolean clearMicro) {
        if (clearMicro) {
            PrecisionSpaceBlockEntity host = findHost();
            if (host != null) {
                Direction face = getBlockState().getValue(PrecisionRedstonePortBlock.FACING);
                MicrospaceManager.clearRedstoneBridge(host, face);
            }
        }
        linkedMicroCell = -1;
        mode = BridgeMode.IDLE;
        normalInputSignal = 0;
        microInputSignal = 0;
        microOutputSignal = 0;
        handoffTicks = 0;
        setNormalOutputSignal(0);
    }

    /**
     * Clamps to 0..15. On the client this only stores the value. On the server it also keeps the
     * POWER block state equal to the field and notifies the surroundings.
     */
    private void setNormalOutputSignal(int signal) {
        int clamped = Mth.clamp(signal, 0, 15);
        boolean valueChanged = clamped != normalOutputSignal;
        normalOutputSignal = clamped;
        if (level == null || level.isClientSide) {
            if (valueChanged) {
                setChanged();
            }
            return;
        }

        BlockState state = getBlockState();
        // The field and the block state can disagree, for example after loadAdditional restored
        // the field; either difference triggers the update.
        boolean blockStateChanged = state.hasProperty(PrecisionRedstonePortBlock.POWER)
                && state.getValue(PrecisionRedstonePortBlock.POWER) != clamped;
        if (!valueChanged && !blockStateChanged) {
            return;
        }

        setChanged();
        if (blockStateChanged) {
            BlockState poweredState = state.setValue(PrecisionRedstonePortBlock.POWER, clamped);
            level.setBlock(worldPosition, poweredState, Block.UPDATE_CLIENTS | Block.UPDATE_NEIGHBORS);
            state = poweredState;
        }

        // Notifies the port's neighbours and then every block adjacent to them, so blocks powered
        // through a neighbour also read the power again.
        level.updateNeighborsAt(worldPosition, state.getBlock());
        for (Direction direction : DIRECTIONS) {
            level.updateNeighborsAt(worldPosition.relative(direction), state.getBlock());
        }
        sendClientUpdate();
    }

    private void sendClientUpdate() {
        if (level == null || level.isClientSide) {
            return;
        }
        level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
    }

    public int getLinkedMicroCell() {
        return linkedMicroCell;
    }

    public BridgeMode getBridgeMode() {
        return mode;
    }

    public int getNormalInputSignal() {
        return normalInputSignal;
    }

    public int getMicroInputSignal() {
        return microInputSignal;
    }

    public int getNormalOutputSignal() {
        return normalOutputSignal;
    }

    public int getMicroOutputSignal() {
        return microOutputSignal;
    }

    public int getHandoffTicks() {
        return handoffTicks;
    }

    @Override
    public boolean addToGoggleTooltip(List<Component> tooltip, boolean isPlayerSneaking) {
        PrecisionGoggleText.title(tooltip, "goggles.galtaria.redstone.title");
        PrecisionGoggleText.line(
                tooltip,
                "goggles.galtaria.generic.connection",
                PrecisionGoggleText.connected(linkedMicroCell >= 0)
        );
        PrecisionGoggleText.line(
                tooltip,
                "goggles.galtaria.generic.micro_cell",
                PrecisionGoggleText.cell(linkedMicroCell)
        );
        PrecisionGoggleText.line(
                tooltip,
                "goggles.galtaria.redstone.mode",
                PrecisionGoggleText.translatedValue(
                        "goggles.galtaria.redstone.mode."
                                + mode.name().toLowerCase(Locale.ROOT)
                )
        );
        // In IDLE the tooltip shows the stronger of the two inputs; in a directed mode it shows
        // that direction's source.
        int activeSignal = switch (mode) {
            case IDLE -> Math.max(normalInputSignal, microInputSignal);
            case NORMAL_TO_MICRO -> normalInputSignal;
            case MICRO_TO_NORMAL -> microInputSignal;
        };
        PrecisionGoggleText.line(
                tooltip,
                "goggles.galtaria.redstone.signal",
                PrecisionGoggleText.number(activeSignal)
        );

        // The sneaking view adds raw input and output per side and the remaining handoff ticks.
        if (isPlayerSneaking) {
            PrecisionGoggleText.line(
                    tooltip,
                    "goggles.galtaria.redstone.normal_io",
                    PrecisionGoggleText.number(normalInputSignal),
                    PrecisionGoggleText.number(normalOutputSignal)
            );
            PrecisionGoggleText.line(
                    tooltip,
                    "goggles.galtaria.redstone.micro_io",
                    PrecisionGoggleText.number(microInputSignal),
                    PrecisionGoggleText.number(microOutputSignal)
            );
            PrecisionGoggleText.line(
                    tooltip,
                    "goggles.galtaria.redstone.handoff",
                    PrecisionGoggleText.number(handoffTicks)
            );
        }

        return true;
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider provider) {
        super.saveAdditional(tag, provider);
        tag.putInt(TAG_LINKED_CELL, linkedMicroCell);
        tag.putString(TAG_MODE, mode.name());
        tag.putInt(TAG_NORMAL_INPUT, normalInputSignal);
        tag.putInt(TAG_MICRO_INPUT, microInputSignal);
        tag.putInt(TAG_NORMAL_OUTPUT, normalOutputSignal);
        tag.putInt(TAG_MICRO_OUTPUT, microOutputSignal);
        tag.putInt(TAG_HANDOFF, handoffTicks);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider provider) {
        super.loadAdditional(tag, provider);
        // A missing key gives -1 instead of 0, which would read as a link to cell 0.
        linkedMicroCell = tag.contains(TAG_LINKED_CELL) ? tag.getInt(TAG_LINKED_CELL) : -1;
        try {
            // A missing or unrecognised mode name makes valueOf throw, and the port falls back to
            // IDLE.
            mode = BridgeMode.valueOf(tag.getString(TAG_MODE));
        } catch (IllegalArgumentException ignored) {
            mode = BridgeMode.IDLE;
        }
        // Out-of-range saved signals are pinned to the redstone range, and a negative handoff
        // count is raised to 0.
        normalInputSignal = Mth.clamp(tag.getInt(TAG_NORMAL_INPUT), 0, 15);
        microInputSignal = Mth.clamp(tag.getInt(TAG_MICRO_INPUT), 0, 15);
        normalOutputSignal = Mth.clamp(tag.getInt(TAG_NORMAL_OUTPUT), 0, 15);
        microOutputSignal = Mth.clamp(tag.getInt(TAG_MICRO_OUTPUT), 0, 15);
        handoffTicks = Math.max(0, tag.getInt(TAG_HANDOFF));
    }

    @Override
    public void onChunkUnloaded() {
        if (level != null && !level.isClientSide) {
            PrecisionSpaceBlockEntity host = findHost();
            if (host != null) {
                MicrospaceManager.clearRedstoneBridge(
                        host,
                        getBlockState().getValue(PrecisionRedstonePortBlock.FACING)
                );
            }
        }
        super.onChunkUnloaded();
    }

    @Override
    public void setRemoved() {
        if (level != null && !level.isClientSide) {
            PrecisionSpaceBlockEntity host = findHost();
            if (host != null) {
                MicrospaceManager.clearRedstoneBridge(
                        host,
                        getBlockState().getValue(PrecisionRedstonePortBlock.FACING)
                );
            }
        }
        super.setRemoved();
    }

    @Override
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        // The packet is built from getUpdateTag, so clients receive every persisted bridge field.
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider provider) {
        return saveWithoutMetadata(provider);
    }
}
