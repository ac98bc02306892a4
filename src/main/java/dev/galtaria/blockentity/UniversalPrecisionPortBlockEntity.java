/*
 * Runs the server-side logic for a port block that sits against a PrecisionSpaceBlockEntity host
 * on its inward face; the block state's MODE picks kinetic, item, fluid or redstone behaviour. In
 * item and fluid modes, the tick rescans the host every 10 ticks for a boundary handler on the
 * outward face and caches only its micro cell index. The exposed proxies then look that cell's
 * handler up again on every call. In redstone mode, a per-tick state machine mirrors power between
 * outside neighbours and the linked cell. Mode switches need prepareModeChange while the old mode
 * is still set, then finishModeChange after it changes.
 */
package dev.galtaria.blockentity;

import dev.galtaria.block.PrecisionPortMode;
import dev.galtaria.block.UniversalPrecisionPortBlock;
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
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.items.IItemHandler;

import org.jetbrains.annotations.Nullable;

/**
 * Generic Precision Port.
 *
 * One block provides several boundary modes:
 *  <ul>
 *      <li>kinetic shaft transfer;</li>
 *      <li>generic item IItemHandler forwarding with late host/cell resolution;</li>
 *      <li>generic fluid IFluidHandler forwarding with late host/cell resolution;</li>
 *      <li>redstone input/output bridge between normal circuitry and a micro boundary cell.</li>
 *  </ul>
 */
public final class UniversalPrecisionPortBlockEntity extends PrecisionKineticCouplerBlockEntity {

    /**
     * Direction the redstone bridge is carrying. IDLE listens to both sides, NORMAL_TO_MICRO
     * drives outside power into the linked cell, and MICRO_TO_NORMAL copies the cell's input onto
     * this block's POWER output.
     */
    public enum RedstoneBridgeMode {
        IDLE,
        NORMAL_TO_MICRO,
        MICRO_TO_NORMAL
    }

    /**
     * NBT keys for the cached links and redstone state; write stores every one of them and read
     * restores each with clamping or a default.
     */
    private static final String TAG_ITEM_CELL = "UniversalItemCell";
    private static final String TAG_ITEM_SLOTS = "UniversalItemSlots";
    private static final String TAG_FLUID_CELL = "UniversalFluidCell";
    private static final String TAG_FLUID_TANKS = "UniversalFluidTanks";
    private static final String TAG_FLUID_CAPACITY = "UniversalFluidCapacity";
    private static final String TAG_REDSTONE_CELL = "UniversalRedstoneCell";
    private static final String TAG_REDSTONE_MODE = "UniversalRedstoneMode";
    private static final String TAG_NORMAL_INPUT = "UniversalNormalInput";
    private static final String TAG_MICRO_INPUT = "UniversalMicroInput";
    private static final String TAG_NORMAL_OUTPUT = "UniversalNormalOutput";
    private static final String TAG_MICRO_OUTPUT = "UniversalMicroOutput";
    private static final String TAG_HANDOFF = "UniversalHandoff";
    /**
     * Bridge ticks a direction is held after its source falls to zero; while the source is nonzero
     * the count is reset to this value. Example: a source of 5, then 0, then 0 gives handoff 2,
     * then 1, then 0, and the bridge returns to IDLE on the second zero tick.
     */
    private static final int REDSTONE_HANDOFF_TICKS = 2;
    /**
     * Cached copy of Direction.values(), which allocates a new array on each call; the neighbour
     * loops here run every redstone tick.
     */
    private static final Direction[] DIRECTIONS = Direction.values();

    /**
     * Micro cell index of the item handler found at the last scan, or -1 when none. The proxy
     * resolves the handler by this index on each call instead of holding a reference, and the slot
     * count only serves change detection and the tooltip.
     */
    private int itemLinkedCell = -1;
    private int itemLinkedSlots = 0;
    /**
     * Fluid counterpart of the item link; the capacity is the sum of all tank capacities, with
     * negatives counted as 0.
     */
    private int fluidLinkedCell = -1;
    private int fluidLinkedTanks = 0;
    private long fluidLinkedCapacity = 0L;
    /**
     * Shared by item and fluid modes; a rescan runs when the value before increment is a multiple
     * of 10, so on the first tick after a reset and every tenth tick after that.
     */
    private int genericRefreshTicker = 0;

    private int redstoneLinkedCell = -1;
    private RedstoneBridgeMode redstoneMode = RedstoneBridgeMode.IDLE;
    private int normalInputSignal = 0;
    private int microInputSignal = 0;
    private int normalOutputSignal = 0;
    private int microOutputSignal = 0;
    private int handoffTicks = 0;
    /**
     * Incremented on every bridge tick; a value divisible by 5 before increment forces a rescan,
     * and a value divisible by 4 after increment allows a client sync.
     */
    private int redstoneRefreshTicker = 0;
    /**
     * Set when any redstone field changes during a bridge tick and cleared once sendData runs, so
     * several changes collapse into one packet per four ticks at most.
     */
    private boolean redstoneClientSyncDirty = false;

    /**
     * Item capability handed to neighbours. Every method resolves the target afresh, so it follows
     * the host's current handler for the cached cell. A missing target or out-of-range slot acts
     * like an empty inventory: insert hands the stack back unchanged, extract and getStackInSlot
     * give ItemStack.EMPTY, and the limit is 0. Slot bounds are checked against the target's
     * current slot count, not the cached itemLinkedSlots.
     */
    private final IItemHandler itemProxy = new IItemHandler() {
        @Override
        public int getSlots() {
            IItemHandler target = resolveItemTarget();
            return target == null ? 0 : target.getSlots();
        }

        @Override
        public ItemStack getStackInSlot(int slot) {
            IItemHandler target = resolveItemTarget();
            return target == null || slot < 0 || slot >= target.getSlots() ? ItemStack.EMPTY : target.getStackInSlot(slot);
        }

        @Override
        public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
            IItemHandler target = resolveItemTarget();
            if (target == null || slot < 0 || slot >= target.getSlots()) return stack;
            return target.insertItem(slot, stack, simulate);
        }

        @Override
        public ItemStack extractItem(int slot, int amount, boolean simulate) {
            IItemHandler target = resolveItemTarget();
            if (target == null || slot < 0 || slot >= target.getSlots() || amount <= 0) return ItemStack.EMPTY;
            return target.extractItem(slot, amount, simulate);
        }

        @Override
        public int getSlotLimit(int slot) {
            IItemHandler target = resolveItemTarget();
            return target == null || slot < 0 || slot >= target.getSlots() ? 0 : target.getSlotLimit(slot);
        }

        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            IItemHandler target = resolveItemTarget();
            return target != null && slot >= 0 && slot < target.getSlots() && target.isItemValid(slot, stack);
        }
    };

    /**
     * Fluid capability handed to neighbours, resolved per call like the item proxy. A missing
     * target or bad tank index reports zero capacity and an empty tank. Fill and drain reject null
     * or empty resources, and a non-positive maxDrain, before forwarding anything.
     */
    private final IFluidHandler fluidProxy = new IFluidHandler() {
        @Override
        public int getTanks() {
            IFluidHandler target = resolveFluidTarget();
            return target == null ? 0 : target.getTanks();
        }

        @Override
        public FluidStack getFluidInTank(int tank) {
            IFluidHandler target = resolveFluidTarget();
            return target == null || tank < 0 || tank >= target.getTanks() ? FluidStack.EMPTY : target.getFluidInTank(tank);
        }

        @Override
        public int getTankCapacity(int tank) {
            IFluidHandler target = resolveFluidTarget();
            return target == null || tank < 0 || tank >= target.getTanks() ? 0 : target.getTankCapacity(tank);
        }

        @Override
        public boolean isFluidValid(int tank, FluidStack stack) {
            IFluidHandler target = resolveFluidTarget();
            return target != null && tank >= 0 && tank < target.getTanks() && target.isFluidValid(tank, stack);
        }

        @Override
        public int fill(FluidStack resource, FluidAction action) {
            IFluidHandler target = resolveFluidTarget();
            if (target == null || resource == null || resource.isEmpty()) return 0;
            return target.fill(resource, action);
        }

        @Override
        public FluidStack drain(FluidStack resource, FluidAction action) {
            IFluidHandler target = resolveFluidTarget();
            if (target == null || resource == null || resource.isEmpty()) return FluidStack.EMPTY;
            return target.drain(resource, action);
        }

        @Override
        public FluidStack drain(int maxDrain, FluidAction action) {
            IFluidHandler target = resolveFluidTarget();
            if (target == null || maxDrain <= 0) return FluidStack.EMPTY;
            return target.drain(maxDrain, action);
        }
    };

    public UniversalPrecisionPortBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.UNIVERSAL_PRECISION_PORT.get(), pos, state);
    }

    /**
     * The mode comes from the block state; a state without the MODE property is treated as
     * KINETIC.
     */
    public PrecisionPortMode getPortMode() {
        BlockState state = getBlockState();
        return state.hasProperty(UniversalPrecisionPortBlock.MODE)
                ? state.getValue(UniversalPrecisionPortBlock.MODE)
                : PrecisionPortMode.KINETIC;
    }

    /**
     * Lets the inherited coupler run its kinetic bridge only while the port is in KINETIC mode.
     */
    @Override
    protected boolean isKineticBridgeEnabled() {
        return getPortMode() == PrecisionPortMode.KINETIC;
    }

    @Override
    public void tick() {
        // The parent tick runs in every mode, before the server-only mode work below.
        super.tick();
        if (level == null || level.isClientSide) return;
        switch (getPortMode()) {
            case ITEM -> {
                // Post-increment modulo: values 0, 10, 20 and so on trigger a rescan, and 1
                // through 9 skip it.
                if ((genericRefreshTicker++ % 10) == 0) refreshItemLinkNow();
            }
            case FLUID -> {
                if ((genericRefreshTicker++ % 10) == 0) refreshFluidLinkNow();
            }
            // Redstone runs every tick; its own counter throttles rescans and client syncs.
            case REDSTONE -> tickRedstoneBridge();
            default -> {
                // Kinetic mode is driven by the inherited coupler block entity.
            }
        }
    }

    /**
     * Called while the server block entity still remembers its pre-change mode; tears down the
     * state owned by the old mode.
     */
    public void prepareModeChange(PrecisionPortMode oldMode, PrecisionPortMode newMode) {
        // Does nothing on the client or when the mode is unchanged, so each teardown below runs
        // only when leaving its mode.
        if (level == null || level.isClientSide || oldMode == newMode) return;
        // Leaving kinetic mode detaches the coupler from its network and zeroes its speed.
        // updateSpeed stays false until finishModeChange or refreshAllNow sets it again on
        // entering KINETIC.
        if (oldMode == PrecisionPortMode.KINETIC && newMode != PrecisionPortMode.KINETIC) {
            deactivateKineticBridgeNow();
            if (hasNetwork()) getOrCreateNetwork().remove(this);
            detachKinetics();
            removeSource();
            setSpeed(0);
            this.updateSpeed = false;
        }
        // Releases the host's redstone bridge for this face and zeroes every local signal,
        // including the POWER block state.
        if (oldMode == PrecisionPortMode.REDSTONE && newMode != PrecisionPortMode.REDSTONE) {
            clearRedstoneBridgeState(true);
        }
        // Only the fluid bridge has host-side state to clear here; item mode has no teardown step,
        // and its cached link is reset in finishModeChange.
        if (oldMode == PrecisionPortMode.FLUID && newMode != PrecisionPortMode.FLUID) {
            PrecisionSpaceBlockEntity host = findHost();
            if (host != null) MicrospaceManager.clearFluidBridge(host, outwardFace());
        }
    }

    /**
     * Resets the item and fluid links and both tickers so the new mode starts unlinked. It then
     * invalidates capabilities so neighbours query getItemHandler or getFluidHandler again. The
     * new mode's first refresh runs at once instead of waiting for a tick. Redstone fields are not
     * reset here; prepareModeChange cleared them when leaving REDSTONE.
     */
    public void finishModeChange(PrecisionPortMode oldMode, PrecisionPortMode newMode) {
        if (level == null || level.isClientSide) return;
        itemLinkedCell = -1;
        itemLinkedSlots = 0;
        fluidLinkedCell = -1;
        fluidLinkedTanks = 0;
        fluidLinkedCapacity = 0L;
        genericRefreshTicker = 0;
        redstoneRefreshTicker = 0;

        level.invalidateCapabilities(worldPosition);
        if (newMode == PrecisionPortMode.KINETIC) {
            this.updateSpeed = true;
            markBridgeDirty();
        } else if (newMode == PrecisionPortMode.ITEM) {
            refreshItemLinkNow();
        } else if (newMode == PrecisionPortMode.FLUID) {
            refreshFluidLinkNow();
        } else if (newMode == PrecisionPortMode.REDSTONE) {
            tickRedstoneBridge();
        }
        setChanged();
        sendData();
        // Neighbours are updated last, after the new mode's refresh and the client sync have run.
        level.updateNeighborsAt(worldPosition, getBlockState().getBlock());
    }

    /**
     * Forces a full resync of the current mode. Any mode not matched by the earlier branches falls
     * to the redstone refresh, which zeroes its fields and then returns early unless the mode is
     * REDSTONE.
     */
    public void refreshAllNow() {
        if (level == null || level.isClientSide) return;
        level.invalidateCapabilities(worldPosition);
        genericRefreshTicker = 0;
        redstoneRefreshTicker = 0;
        if (getPortMode() == PrecisionPortMode.KINETIC) {
            this.updateSpeed = true;
            markBridgeDirty();
        } else if (getPortMode() == PrecisionPortMode.ITEM) {
            refreshItemLinkNow();
        } else if (getPortMode() == PrecisionPortMode.FLUID) {
            refreshFluidLinkNow();
        } else {
            refreshRedstoneLinkNow();
        }
    }

    // ----------------------------------------------------------------------
    // Item bridge
    // ----------------------------------------------------------------------

    @Nullable
    public IItemHandler getItemHandler(@Nullable Direction queriedSide) {
        // Null outside ITEM mode and on the inward face, so the host side gets no handler; an
        // unsided (null) query does receive the proxy.
        if (getPortMode() != PrecisionPortMode.ITEM) return null;
        return queriedSide == inwardFace() ? null : itemProxy;
    }

    @Nullable
    public IFluidHandler getFluidHandler(@Nullable Direction queriedSide) {
        if (getPortMode() != PrecisionPortMode.FLUID) return null;
        return queriedSide == inwardFace() ? null : fluidProxy;
    }

    /**
     * FACING points outward, away from the host; the host is the block on the opposite (inward)
     * side.
     */
    private Direction outwardFace() {
        return getBlockState().getValue(UniversalPrecisionPortBlock.FACING);
    }

    private Direction inwardFace() {
        return outwardFace().getOpposite();
    }

    /**
     * isLoaded is checked first, so the lookup never reaches into an unloaded position. The result
     * is null there, or when the inward neighbour is not a PrecisionSpaceBlockEntity.
     */
    @Nullable
    private PrecisionSpaceBlockEntity findHost() {
        if (level == null) return null;
        BlockPos hostPos = worldPosition.relative(inwardFace());
        if (!level.isLoaded(hostPos)) return null;
        BlockEntity be = level.getBlockEntity(hostPos);
        return be instanceof PrecisionSpaceBlockEntity host ? host : null;
    }

    /**
     * Late resolution: asks the host for the handler at the cached cell specifically, not a fresh
     * scan. It returns null on the client, outside ITEM mode, or while no cell is linked (-1).
     */
    @Nullable
    private MicrospaceManager.BoundaryItemHandlerTarget resolveItemTargetInfo() {
        if (level == null || level.isClientSide || getPortMode() != PrecisionPortMode.ITEM || itemLinkedCell < 0) return null;
        PrecisionSpaceBlockEntity host = findHost();
        return host == null ? null : MicrospaceManager.findBoundaryItemHandlerAtCell(host, outwardFace(), itemLinkedCell);
    }

    @Nullable
    private IItemHandler resolveItemTarget() {
        MicrospaceManager.BoundaryItemHandlerTarget target = resolveItemTargetInfo();
        return target == null ? null : target.handler();
    }

    /**
     * Scans the host for the outward face's item handler and records its cell and slot count. Only
     * a change marks the entity dirty, invalidates capabilities and syncs. Example: if cell 7 with
     * 9 slots is already cached and found again, it returns early; if the handler disappears, cell
     * -1 and slots 0 differ, which triggers invalidation.
     */
    public void refreshItemLinkNow() {
        if (level == null || level.isClientSide || getPortMode() != PrecisionPortMode.ITEM) return;
        int cell = -1;
        int slots = 0;
        PrecisionSpaceBlockEntity host = findHost();
        MicrospaceManager.BoundaryItemHandlerTarget target = host == null
                ? null
                : MicrospaceManager.findBoundaryItemHandler(host, outwardFace());
        if (target != null) {
            cell = target.microCell();
            slots = target.handler().getSlots();
        }
        if (cell == itemLinkedCell && slots == itemLinkedSlots) return;
        itemLinkedCell = cell;
        itemLinkedSlots = slots;
        setChanged();
        level.invalidateCapabilities(worldPosition);
        sendData();
    }



    // ----------------------------------------------------------------------
    // Fluid bridge
    // ----------------------------------------------------------------------

    @Nullable
    private MicrospaceManager.BoundaryFluidHandlerTarget resolveFluidTargetInfo() {
        if (level == null || level.isClientSide || getPortMode() != PrecisionPortMode.FLUID || fluidLinkedCell < 0) return null;
        PrecisionSpaceBlockEntity host = findHost();
        return host == null ? null : MicrospaceManager.findBoundaryFluidHandlerAtCell(host, outwardFace(), fluidLinkedCell);
    }

    @Nullable
    private IFluidHandler resolveFluidTarget() {
        MicrospaceManager.BoundaryFluidHandlerTarget target = resolveFluidTargetInfo();
        return target == null ? null : target.handler();
    }

    /**
     * Fluid counterpart of refreshItemLinkNow. It also detects a change in total capacity, such as
     * tanks of 8000 and 4000 giving 12000, summed as a long so that many int capacities cannot
     * overflow.
     */
    public void refreshFluidLinkNow() {
        if (level == null || level.isClientSide || getPortMode() != PrecisionPortMode.FLUID) return;
        int cell = -1;
        int tanks = 0;
        long capacity = 0L;
        PrecisionSpaceBlockEntity host = findHost();
        MicrospaceManager.BoundaryFluidHandlerTarget target = host == null
                ? null
                : MicrospaceManager.findBoundaryFluidHandler(host, outwardFace());
        if (target != null) {
            cell = target.microCell();
            IFluidHandler handler = target.handler();
            tanks = handler.getTanks();
            for (int i = 0; i < tanks; i++) capacity += Math.max(0, handler.getTankCapacity(i));
        }
        if (cell == fluidLinkedCell && tanks == fluidLinkedTanks && capacity == fluidLinkedCapacity) return;
        fluidLinkedCell = cell;
        fluidLinkedTanks = tanks;
        fluidLinkedCapacity = capacity;
        setChanged();
        level.invalidateCapabilities(worldPosition);
        sendData();
    }

    // ----------------------------------------------------------------------
    // Redstone bridge
    // ----------------------------------------------------------------------

    private void tickRedstoneBridge() {
        if (level == null || level.isClientSide || getPortMode() != PrecisionPortMode.REDSTONE) return;
        PrecisionSpaceBlockEntity host = findHost();
        // Without a loaded host, both the host bridge and the local state are cleared.
        if (host == null) {
            clearRedstoneBridgeState(true);
            return;
        }

        Direction face = outwardFace();
        // Snapshot of every redstone field, compared after the mode step to decide whether to mark
        // dirty and sync.
        int oldLinkedCell = redstoneLinkedCell;
        RedstoneBridgeMode oldMode = redstoneMode;
        int oldNormalInputSignal = normalInputSignal;
        int oldMicroInputSignal = microInputSignal;
        int oldNormalOutputSignal = normalOutputSignal;
        int oldMicroOutputSignal = microOutputSignal;
        int oldHandoffTicks = handoffTicks;
        // Rescans on every fifth tick, and on every tick while unlinked. The increment always
        // happens, because the left operand is evaluated first.
        if ((redstoneRefreshTicker++ % 5) == 0 || redstoneLinkedCell < 0) {
            MicrospaceManager.BoundaryRedstoneTarget target =
                    MicrospaceManager.findBoundaryRedstoneTarget(host, face);
            int cell = target == null ? -1 : target.microCell();
            // A different cell releases the old host bridge and restarts in IDLE with both outputs
            // zeroed. The new cell is only driven by the mode step that follows.
            if (cell != redstoneLinkedCell) {
                MicrospaceManager.clearRedstoneBridge(host, face);
                redstoneLinkedCell = cell;
                redstoneMode = RedstoneBridgeMode.IDLE;
                handoffTicks = 0;
                setNormalOutputSignal(0);
                microOutputSignal = 0;
            }
        }

        if (redstoneLinkedCell < 0) {
            // Unlinked: only local state is reset, and the host bridge is left alone.
            clearRedstoneBridgeState(false);
        } else {
            switch (redstoneMode) {
                case IDLE -> tickRedstoneIdle(host, face);
                case NORMAL_TO_MICRO -> tickNormalToMicro(host, face);
                case MICRO_TO_NORMAL -> tickMicroToNormal(host, face);
            }
        }

        if (oldLinkedCell != redstoneLinkedCell || oldMode != redstoneMode
                || oldNormalInputSignal != normalInputSignal || oldMicroInputSignal != microInputSignal
                || oldNormalOutputSignal != normalOutputSignal || oldMicroOutputSignal != microOutputSignal
                || oldHandoffTicks != handoffTicks) {
            setChanged();
            redstoneClientSyncDirty = true;
        }
        // The counter has already been incremented, so syncs go out when it reaches 4, 8, 12 and
        // so on, while changes are pending.
        if ((redstoneRefreshTicker & 3) == 0 && redstoneClientSyncDirty) {
            sendData();
            redstoneClientSyncDirty = false;
        }
    }

    /**
     * Drives the cell at 0 to read its input, then picks a direction from the two inputs; a tie
     * goes to NORMAL_TO_MICRO. Example: normal 7 and micro 3 enter NORMAL_TO_MICRO and drive the
     * cell at 7; normal 2 and micro 9 enter MICRO_TO_NORMAL with POWER 9; both at 0 stay IDLE. An
     * inactive status unlinks, so the next tick rescans.
     */
    private void tickRedstoneIdle(PrecisionSpaceBlockEntity host, Direction face) {
        setNormalOutputSignal(0);
        microOutputSignal = 0;
        MicrospaceManager.RedstoneBridgeStatus micro = MicrospaceManager.driveRedstoneBridge(host, face, redstoneLinkedCell, 0);
        if (!micro.active()) {
            redstoneLinkedCell = -1;
            microInputSignal = 0;
            normalInputSignal = 0;
            return;
        }
        // The host may report a different cell than requested, and that cell is adopted.
        redstoneLinkedCell = micro.microCell();
        microInputSignal = micro.inputSignal();
        normalInputSignal = sampleNormalInput();

        if (normalInputSignal <= 0 && microInputSignal <= 0) return;
        if (normalInputSignal >= microInputSignal) {
            redstoneMode = RedstoneBridgeMode.NORMAL_TO_MICRO;
            handoffTicks = REDSTONE_HANDOFF_TICKS;
            applyMicroOutput(host, face, normalInputSignal);
        } else {
            redstoneMode = RedstoneBridgeMode.MICRO_TO_NORMAL;
            handoffTicks = REDSTONE_HANDOFF_TICKS;
            setNormalOutputSignal(microInputSignal);
        }
    }

    /**
     * Carries outside power inward with the normal output held at 0. Once the input drops, the
     * cell is driven at 0 while the handoff counts down, and microInputSignal is zeroed on
     * returning to IDLE.
     */
    private void tickNormalToMicro(PrecisionSpaceBlockEntity host, Direction face) {
        setNormalOutputSignal(0);
        normalInputSignal = sampleNormalInput();
        if (normalInputSignal > 0) {
            handoffTicks = REDSTONE_HANDOFF_TICKS;
            applyMicroOutput(host, face, normalInputSignal);
            return;
        }
        applyMicroOutput(host, face, 0);
        if (handoffTicks > 0) handoffTicks--;
        if (handoffTicks <= 0) {
            redstoneMode = RedstoneBridgeMode.IDLE;
            microInputSignal = 0;
        }
    }

    /**
     * Carries the cell's input onto POWER. Losing the cell unlinks and returns to IDLE at once,
     * with no handoff; otherwise a zero input counts the handoff down as in the inward direction.
     */
    private void tickMicroToNormal(PrecisionSpaceBlockEntity host, Direction face) {
        microOutputSignal = 0;
        MicrospaceManager.RedstoneBridgeStatus micro = MicrospaceManager.driveRedstoneBridge(host, face, redstoneLinkedCell, 0);
        if (!micro.active()) {
            redstoneLinkedCell = -1;
            microInputSignal = 0;
            setNormalOutputSignal(0);
            redstoneMode = RedstoneBridgeMode.IDLE;
            return;
        }
        redstoneLinkedCell = micro.microCell();
        microInputSignal = micro.inputSignal();
        if (microInputSignal > 0) {
            handoffTicks = REDSTONE_HANDOFF_TICKS;
            setNormalOutputSignal(microInputSignal);
            return;
        }
        setNormalOutputSignal(0);
        if (handoffTicks > 0) handoffTicks--;
        if (handoffTicks <= 0) {
            redstoneMode = RedstoneBridgeMode.IDLE;
            normalInputSignal = 0;
        }
    }

    /**
     * Clamps to 0–15 (so 20 becomes 15) before driving the cell. An inactive status unlinks and
     * returns to IDLE, and the next bridge tick rescans because the cell is -1.
     */
    private void applyMicroOutput(PrecisionSpaceBlockEntity host, Direction face, int signal) {
        int clamped = Mth.clamp(signal, 0, 15);
        MicrospaceManager.RedstoneBridgeStatus status = MicrospaceManager.driveRedstoneBridge(host, face, redstoneLinkedCell, clamped);
        if (!status.active()) {
            redstoneLinkedCell = -1;
            microOutputSignal = 0;
            redstoneMode = RedstoneBridgeMode.IDLE;
            return;
        }
        redstoneLinkedCell = status.microCell();
        microOutputSignal = clamped;
    }

    /**
     * Sampling all neighbors except the opposite inward face avoids accidentally reading the host
     * macro block, while still treating exterior circuitry directly around the port as the port input.
     */
    private int sampleNormalInput() {
        // Takes the strongest signal that any of the five non-inward neighbours emits toward this
        // block, clamped to 0–15.
        if (level == null) return 0;
        int power = 0;
        Direction inward = inwardFace();
        for (Direction direction : DIRECTIONS) {
            if (direction == inward) continue;
            power = Math.max(power, level.getSignal(worldPosition.relative(direction), direction));
        }
        return Mth.clamp(power, 0, 15);
    }

    /**
     * The state is reset before the guard, so calling this in any mode zeroes the outputs. A
     * linked cell of -1 forces the next bridge tick to rescan. In redstone mode the host's previous
     * bridge for this face is released first, since a rescan that finds no cell sees no change.
     */
    public void refreshRedstoneLinkNow() {
        redstoneRefreshTicker = 0;
        redstoneLinkedCell = -1;
        redstoneMode = RedstoneBridgeMode.IDLE;
        handoffTicks = 0;
        setNormalOutputSignal(0);
        microOutputSignal = 0;
        if (level == null || level.isClientSide || getPortMode() != PrecisionPortMode.REDSTONE) return;
        clearRedstoneBridgeState(true);
        tickRedstoneBridge();
    }

    /**
     * setNormalOutputSignal runs last because it calls sendData, so the packet it sends already
     * carries the zeroed fields.
     */
    private void clearRedstoneBridgeState(boolean clearMicro) {
        if (clearMicro) {
            PrecisionSpaceBlockEntity host = findHost();
            if (host != null) MicrospaceManager.clearRedstoneBridge(host, outwardFace());
        }
        redstoneLinkedCell = -1;
        redstoneMode = RedstoneBridgeMode.IDLE;
        normalInputSignal = 0;
        microInputSignal = 0;
        microOutputSignal = 0;
        handoffTicks = 0;
        setNormalOutputSignal(0);
    }

    /**
     * Outside REDSTONE mode the output is forced to 0. On the server, a POWER value that differs
     * is written with UPDATE_ALL. Otherwise, an unchanged field returns early with no updates.
     */
    private void setNormalOutputSignal(int signal) {
        int clamped = Mth.clamp(signal, 0, 15);
        if (getPortMode() != PrecisionPortMode.REDSTONE) clamped = 0;
        boolean changed = normalOutputSignal != clamped;
        normalOutputSignal = clamped;
        if (level == null || level.isClientSide) return;

        BlockState state = getBlockState();
        if (state.hasProperty(UniversalPrecisionPortBlock.POWER)
                && state.getValue(UniversalPrecisionPortBlock.POWER) != clamped) {
            state = state.setValue(UniversalPrecisionPortBlock.POWER, clamped);
            level.setBlock(worldPosition, state, Block.UPDATE_ALL);
        } else if (!changed) {
            return;
        }
        // Updates neighbours of this block and of each adjacent position, so blocks two steps away
        // also react to the new power.
        level.updateNeighborsAt(worldPosition, state.getBlock());
        for (Direction direction : DIRECTIONS) level.updateNeighborsAt(worldPosition.relative(direction), state.getBlock());
        setChanged();
        sendData();
    }

    // ----------------------------------------------------------------------
    // State accessors and goggle tooltip
    // ----------------------------------------------------------------------

    public int getItemLinkedCell() { return itemLinkedCell; }
    public int getItemLinkedSlots() { return itemLinkedSlots; }
    public int getFluidLinkedCell() { return fluidLinkedCell; }
    public int getFluidLinkedTanks() { return fluidLinkedTanks; }
    public long getFluidLinkedCapacity() { return fluidLinkedCapacity; }
    public int getRedstoneLinkedCell() { return redstoneLinkedCell; }
    public RedstoneBridgeMode getRedstoneBridgeMode() { return redstoneMode; }
    public int getNormalInputSignal() { return normalInputSignal; }
    public int getMicroInputSignal() { return microInputSignal; }
    public int getNormalOutputSignal() { return normalOutputSignal; }
    public int getMicroOutputSignal() { return microOutputSignal; }
    public int getHandoffTicks() { return handoffTicks; }

    @Override
    public boolean addToGoggleTooltip(List<Component> tooltip, boolean isPlayerSneaking) {
        PrecisionPortMode mode = getPortMode();
        PrecisionGoggleText.title(tooltip, "goggles.galtaria.universal.title");
        PrecisionGoggleText.line(tooltip, "goggles.galtaria.universal.mode",
                PrecisionGoggleText.translatedValue("goggles.galtaria.universal.mode."
                        + mode.name().toLowerCase(Locale.ROOT)));

        switch (mode) {
            case KINETIC -> addKineticBridgeGoggleTooltip(tooltip, isPlayerSneaking, false);
            case ITEM -> {
                // Item and fluid links count as connected only with a cell of 0 or more and at
                // least one slot or tank.
                boolean connected = itemLinkedCell >= 0 && itemLinkedSlots > 0;
                PrecisionGoggleText.line(tooltip, "goggles.galtaria.generic.connection", PrecisionGoggleText.connected(connected));
                PrecisionGoggleText.line(tooltip, "goggles.galtaria.generic.micro_cell", PrecisionGoggleText.cell(itemLinkedCell));
                if (connected) {
                    PrecisionGoggleText.line(tooltip, "goggles.galtaria.item.slots", PrecisionGoggleText.number(itemLinkedSlots));
                }
            }
            case FLUID -> {
                boolean connected = fluidLinkedCell >= 0 && fluidLinkedTanks > 0;
                PrecisionGoggleText.line(tooltip, "goggles.galtaria.generic.connection", PrecisionGoggleText.connected(connected));
                PrecisionGoggleText.line(tooltip, "goggles.galtaria.generic.micro_cell", PrecisionGoggleText.cell(fluidLinkedCell));
                if (connected) {
                    PrecisionGoggleText.line(tooltip, "goggles.galtaria.fluid.capacity", PrecisionGoggleText.number(fluidLinkedCapacity));
                    if (isPlayerSneaking) {
                        PrecisionGoggleText.line(tooltip, "goggles.galtaria.fluid.tanks", PrecisionGoggleText.number(fluidLinkedTanks));
                    }
                }
            }
            case REDSTONE -> {
                PrecisionGoggleText.line(tooltip, "goggles.galtaria.generic.connection", PrecisionGoggleText.connected(redstoneLinkedCell >= 0));
                PrecisionGoggleText.line(tooltip, "goggles.galtaria.generic.micro_cell", PrecisionGoggleText.cell(redstoneLinkedCell));
                PrecisionGoggleText.line(tooltip, "goggles.galtaria.redstone.mode",
                        PrecisionGoggleText.translatedValue("goggles.galtaria.redstone.mode."
                                + redstoneMode.name().toLowerCase(Locale.ROOT)));
                // Shows the signal being carried: in IDLE the larger input (normal 4 and micro 9
                // show 9), otherwise the input of the active direction.
                int activeSignal = switch (redstoneMode) {
                    case IDLE -> Math.max(normalInputSignal, microInputSignal);
                    case NORMAL_TO_MICRO -> normalInputSignal;
                    case MICRO_TO_NORMAL -> microInputSignal;
                };
                PrecisionGoggleText.line(tooltip, "goggles.galtaria.redstone.signal", PrecisionGoggleText.number(activeSignal));
                if (isPlayerSneaking) {
                    PrecisionGoggleText.line(tooltip, "goggles.galtaria.redstone.normal_io",
                            PrecisionGoggleText.number(normalInputSignal), PrecisionGoggleText.number(normalOutputSignal));
                    PrecisionGoggleText.line(tooltip, "goggles.galtaria.redstone.micro_io",
                            PrecisionGoggleText.number(microInputSignal), PrecisionGoggleText.number(microOutputSignal));
                    PrecisionGoggleText.line(tooltip, "goggles.galtaria.redstone.handoff", PrecisionGoggleText.number(handoffTicks));
                }
            }
        }
        return true;
    }

    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        tag.putInt(TAG_ITEM_CELL, itemLinkedCell);
        tag.putInt(TAG_ITEM_SLOTS, itemLinkedSlots);
        tag.putInt(TAG_FLUID_CELL, fluidLinkedCell);
        tag.putInt(TAG_FLUID_TANKS, fluidLinkedTanks);
        tag.putLong(TAG_FLUID_CAPACITY, fluidLinkedCapacity);
        tag.putInt(TAG_REDSTONE_CELL, redstoneLinkedCell);
        tag.putString(TAG_REDSTONE_MODE, redstoneMode.name());
        tag.putInt(TAG_NORMAL_INPUT, normalInputSignal);
        tag.putInt(TAG_MICRO_INPUT, microInputSignal);
        tag.putInt(TAG_NORMAL_OUTPUT, normalOutputSignal);
        tag.putInt(TAG_MICRO_OUTPUT, microOutputSignal);
        tag.putInt(TAG_HANDOFF, handoffTicks);
        // The port's keys are written before the parent's data, and read mirrors that order.
        super.write(tag, registries, clientPacket);
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        // A missing cell key defaults to -1, not getInt's 0, because any cell index of 0 or more
        // counts as linked.
        itemLinkedCell = tag.contains(TAG_ITEM_CELL) ? tag.getInt(TAG_ITEM_CELL) : -1;
        itemLinkedSlots = Math.max(0, tag.getInt(TAG_ITEM_SLOTS));
        fluidLinkedCell = tag.contains(TAG_FLUID_CELL) ? tag.getInt(TAG_FLUID_CELL) : -1;
        fluidLinkedTanks = Math.max(0, tag.getInt(TAG_FLUID_TANKS));
        fluidLinkedCapacity = Math.max(0L, tag.getLong(TAG_FLUID_CAPACITY));
        redstoneLinkedCell = tag.contains(TAG_REDSTONE_CELL) ? tag.getInt(TAG_REDSTONE_CELL) : -1;
        // An unrecognised mode name falls back to IDLE instead of failing the load.
        try {
            redstoneMode = RedstoneBridgeMode.valueOf(tag.getString(TAG_REDSTONE_MODE));
        } catch (IllegalArgumentException ignored) {
            redstoneMode = RedstoneBridgeMode.IDLE;
        }
        // Signals are clamped to the redstone range 0–15, and counts and handoff to non-negative
        // values.
        normalInputSignal = Mth.clamp(tag.getInt(TAG_NORMAL_INPUT), 0, 15);
        microInputSignal = Mth.clamp(tag.getInt(TAG_MICRO_INPUT), 0, 15);
        normalOutputSignal = Mth.clamp(tag.getInt(TAG_NORMAL_OUTPUT), 0, 15);
        microOutputSignal = Mth.clamp(tag.getInt(TAG_MICRO_OUTPUT), 0, 15);
        handoffTicks = Math.max(0, tag.getInt(TAG_HANDOFF));
        super.read(tag, registries, clientPacket);
    }

    @Override
    public void onChunkUnloaded() {
        // In redstone mode, the host's bridge for this face is released before the chunk unloads,
        // so the host does not keep a bridge for a port that is gone.
        if (level != null && !level.isClientSide && getPortMode() == PrecisionPortMode.REDSTONE) {
            PrecisionSpaceBlockEntity host = findHost();
            if (host != null) MicrospaceManager.clearRedstoneBridge(host, outwardFace());
        }
        super.onChunkUnloaded();
    }

    @Override
    public void remove() {
        // Same release as on chunk unload, done before the parent removal runs.
        if (level != null && !level.isClientSide && getPortMode() == PrecisionPortMode.REDSTONE) {
            PrecisionSpaceBlockEntity host = findHost();
            if (host != null) MicrospaceManager.clearRedstoneBridge(host, outwardFace());
        }
        super.remove();
    }
}
