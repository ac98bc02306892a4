package dev.galtaria.blockentity;

import com.simibubi.create.content.kinetics.base.GeneratingKineticBlockEntity;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import com.simibubi.create.content.kinetics.base.RotatedPillarKineticBlock;

import dev.galtaria.compat.create.PrecisionGoggleText;
import dev.galtaria.config.GaltaRiaServerConfig;
import dev.galtaria.kinetics.KineticBridgeArbitration;
import dev.galtaria.kinetics.NativeMicroSourceScalingMath;
import dev.galtaria.microspace.MicrospaceManager;
import dev.galtaria.registry.ModBlockEntities;

import java.util.List;
import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Generated speed and added capacity are nonzero only in REVERSE, and applied stress only in
 * FORWARD. A subclass can switch the whole bridge off by overriding isKineticBridgeEnabled.
 */
public class PrecisionKineticCouplerBlockEntity extends GeneratingKineticBlockEntity {

    /**
     * NBT keys for the mirrored state, written by write and read back by read. Renaming one makes
     * saved couplers load that value as the tag default.
     */
    private static final String TAG_MIRRORED_STRESS_BASE = "MirroredStressBase";
    private static final String TAG_MIRRORED_STRESS_ACTUAL = "MirroredStressActual";
    private static final String TAG_MIRRORED_CAPACITY_ACTUAL = "MirroredCapacityActual";
    private static final String TAG_LINKED_MICRO_CELL = "LinkedMicroCell";
    private static final String TAG_MICRO_OVERSTRESSED = "MicroOverstressed";
    private static final String TAG_MODE = "BridgeMode";
    private static final String TAG_REVERSE_SPEED = "ReverseGeneratedSpeed";
    private static final String TAG_REVERSE_CAPACITY = "ReverseCapacityActual";
    private static final String TAG_MIRRORED_NORMAL_LOAD = "MirroredNormalLoadActual";
    private static final String TAG_MICRO_LOCAL_LOAD = "MicroLocalLoadActual";
    private static final String TAG_ARBITRATION_LEADER_FACE = "ArbitrationLeaderFace";
    private static final String TAG_RAW_NATIVE_CAPACITY = "RawNativeCapacityActual";
    private static final String TAG_EFFECTIVE_NATIVE_CAPACITY = "EffectiveNativeCapacityActual";
    private static final String TAG_IMPORTED_CAPACITY = "ImportedCapacityActual";
    private static final String TAG_TOTAL_EFFECTIVE_CAPACITY = "TotalEffectiveCapacityActual";
    /**
     * Threshold under which speeds and capacities count as zero. For example, 0.00005 RPM is
     * treated as stopped, so no division by that speed happens.
     */
    private static final float EPSILON = 0.0001F;
    /**
     * Cached in ordinal order (DOWN, UP, NORTH, SOUTH, WEST, EAST). Leader arbitration depends on
     * that order, and read maps a saved leader ordinal back through this array.
     */
    private static final Direction[] DIRECTIONS = Direction.values();
    /**
     * Ticks a FORWARD coupler keeps forwarding after its native source stops being detected; tick
     * resets the counter to this value on every tick a source is seen.
     */
    private static final int NORMAL_SOURCE_TRANSITION_GRACE_TICKS = 4;

    public enum BridgeMode {
        IDLE,
        STANDBY,
        FORWARD,
        REVERSE
    }

    /**
     * Host position and host face last bridged through. clearPreviousBridge uses them to release
     * that host's bridge when the link changes, the chunk unloads or the block is removed.
     */
    private BlockPos lastHostPos;
    private Direction lastHostFace;
    /**
     * NaN at start so the first comparison with a real observed value reports a change.
     */
    private float lastObservedTheoreticalSpeed = Float.NaN;
    private float lastObservedCapacity = Float.NaN;
    private float lastObservedStress = Float.NaN;
    /**
     * Counts ticks since the last refresh; the refresh resets it to 0.
     */
    private int refreshTicker;
    private boolean bridgeDirty = true;
    /**
     * Remaining grace ticks, decremented once per tick while no native source is detected.
     */
    private int normalSourceTransitionGrace;
    /**
     * This tick's result of detectNativeNormalSourceNow, read later in the same tick by
     * refreshBridge and refreshForward.
     */
    private boolean nativeNormalSourcePresentNow;

    /**
     * Stress per unit of speed that FORWARD reports to the normal network;
     * mirroredMicroStressActual holds the absolute stress it was derived from.
     */
    private float mirroredMicroStressBase;
    private float mirroredMicroStressActual;
    private float mirroredCapacityActual;
    private boolean mirroredMicroOverstressed;
    private BridgeMode bridgeMode = BridgeMode.IDLE;
    private float reverseGeneratedSpeed;
    private float reverseCapacityActual;
    private float mirroredNormalLoadActual;
    private float microLocalLoadActual;
    /**
     * Whether the current export counts as rooted, as reported by the reverse bridge status. It is
     * never saved, so it stays false after a load until a server refresh sets it.
     */
    private boolean reverseExportRooted;
    /**
     * Capacity breakdown from the latest bridge status, shown in the goggles and used for source
     * classification; all four are clamped to zero or more.
     */
    private float rawNativeCapacityActual;
    private float effectiveNativeCapacityActual;
    private float importedCapacityActual;
    private float totalEffectiveCapacityActual;
    /**
     * Micro cell shown in the goggles; -1 when there is no link.
     */
    private int linkedMicroCell = -1;
    /**
     * Face that won the last arbitration, or null when none ran or the link was cleared.
     */
    private Direction arbitrationLeaderFace;

    public PrecisionKineticCouplerBlockEntity(BlockPos pos, BlockState state) {
        this(ModBlockEntities.PRECISION_KINETIC_COUPLER.get(), pos, state);
    }

    protected PrecisionKineticCouplerBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /**
     * Hook for subclasses. When it returns false, speed, capacity and stress report zero and tick
     * tears down any remaining bridge.
     */
    protected boolean isKineticBridgeEnabled() {
        return true;
    }

    @Override
    public float getGeneratedSpeed() {
        return isKineticBridgeEnabled() && bridgeMode == BridgeMode.REVERSE ? reverseGeneratedSpeed : 0.0F;
    }

    @Override
    public float calculateAddedStressCapacity() {
        if (!isKineticBridgeEnabled()) {
            lastCapacityProvided = 0.0F;
            return 0.0F;
        }
        float speed = Math.abs(getGeneratedSpeed());
        float base = speed < EPSILON ? 0.0F : reverseCapacityActual / speed;
        this.lastCapacityProvided = base;
        return base;
    }

    /**
     * Reports the per-speed mirrored stress only in FORWARD, so the normal network carries the
     * micro load only while forwarding.
     */
    public float calculateStressApplied() {
        float base = isKineticBridgeEnabled() && bridgeMode == BridgeMode.FORWARD ? mirroredMicroStressBase : 0.0F;
        this.lastStressApplied = base;
        return base;
    }

    @Override
    public void tick() {
        super.tick();

        // All bridge work is server-side; the client only shows the values synced by write and
        // read.
        if (level == null || level.isClientSide) {
            return;
        }

        if (!isKineticBridgeEnabled()) {
            normalSourceTransitionGrace = 0;
            nativeNormalSourcePresentNow = false;
            // Tears down only if something is still linked or active, so a disabled coupler that
            // is already idle does no work each tick.
            if (bridgeMode != BridgeMode.IDLE || lastHostPos != null || linkedMicroCell >= 0) {
                deactivateKineticBridgeNow();
            }
            return;
        }

        // Seeing a source refills the grace to four ticks. Without one, the grace counts down and
        // stays at 0.
        nativeNormalSourcePresentNow = detectNativeNormalSourceNow();
        if (nativeNormalSourcePresentNow) {
            normalSourceTransitionGrace = NORMAL_SOURCE_TRANSITION_GRACE_TICKS;
        } else if (normalSourceTransitionGrace > 0) {
            normalSourceTransitionGrace--;
        }

        float theoreticalSpeed = getTheoreticalSpeed();
        float normalCapacity = this.capacity;
        float normalStress = this.stress;

        // Float.compare against the previous tick's values catches any change, including the first
        // tick when the previous values are NaN.
        boolean speedChanged = Float.compare(theoreticalSpeed, lastObservedTheoreticalSpeed) != 0;
        boolean capacityChanged = Float.compare(normalCapacity, lastObservedCapacity) != 0;
        boolean stressChanged = Float.compare(normalStress, lastObservedStress) != 0;

        lastObservedTheoreticalSpeed = theoreticalSpeed;
        lastObservedCapacity = normalCapacity;
        lastObservedStress = normalStress;

        // Besides reacting to changes, the refresh runs every fifth tick since the last one. This
        // picks up micro-side changes that leave this network's speed, capacity and stress
        // unchanged.
        if (bridgeDirty || speedChanged || capacityChanged || stressChanged || ++refreshTicker % 5 == 0) {
            bridgeDirty = false;
            refreshTicker = 0;
            refreshBridge();
        }
    }

    /**
     * Public way to force a refresh on the next server tick. It also marks the block entity for
     * saving.
     */
    public void markBridgeDirty() {
        bridgeDirty = true;
        refreshTicker = 5;
        setChanged();
    }

    /**
     * Releases the host, drops to IDLE and leaves the flag dirty, so re-enabling the bridge
     * refreshes on the first enabled tick.
     */
    protected void deactivateKineticBridgeNow() {
        clearPreviousBridge();
        switchToNonGeneratingMode(BridgeMode.IDLE);
        bridgeDirty = true;
        refreshTicker = 5;
        setChanged();
    }

    @Override
    public void onSpeedChanged(float previousSpeed) {
        super.onSpeedChanged(previousSpeed);
        // A speed change from the network forces a refresh on the next tick.
        bridgeDirty = true;
    }

    /**
     * Decision order: no single host means IDLE. A possible native source means FORWARD for the
     * forward leader and STANDBY otherwise. Otherwise a live micro export means REVERSE for the
     * reverse leader and STANDBY otherwise, and anything else means IDLE.
     */
    private void refreshBridge() {
        // Only hosts along the block's axis are considered.
        Direction.Axis axis = getBlockState().getValue(RotatedPillarKineticBlock.AXIS);
        Link link = findSingleAdjacentPrecisionSpace(axis);

        // Zero hosts or two hosts both give null, and either way any old bridge is released.
        if (link == null) {
            clearPreviousBridge();
            switchToNonGeneratingMode(BridgeMode.IDLE);
            return;
        }

        // When the host or face changed, the old host's bridge is released before the new one is
        // claimed, so the old host is not left bridged.
        if (lastHostPos != null && (!lastHostPos.equals(link.host.getBlockPos()) || lastHostFace != link.hostToCouplerFace)) {
            clearPreviousBridge();
        }

        lastHostPos = link.host.getBlockPos().immutable();
        lastHostFace = link.hostToCouplerFace;

        // The grace applies only to a coupler already in FORWARD. After the source vanishes, the
        // countdown leaves 3, 2 and 1, so FORWARD survives three refreshes and falls through on
        // the fourth tick, when the grace reaches 0.
        boolean nativeNormalPossible = nativeNormalSourcePresentNow || (bridgeMode == BridgeMode.FORWARD && normalSourceTransitionGrace > 0);
        if (nativeNormalPossible) {
            Direction leader = findPreferredForwardLeaderFace(link);
            arbitrationLeaderFace = leader;
            if (leader == link.hostToCouplerFace) {
                refreshForward(link);
            } else {
                refreshStandby(link);
            }
            return;
        }

        // Leaving FORWARD: the mirrored stress is zeroed while the mode is still FORWARD, because
        // updateMirroredStress pushes to the network only in FORWARD. Switching first would leave
        // the old stress on the network.
        if (bridgeMode == BridgeMode.FORWARD) {
            MicrospaceManager.clearKineticBridge(link.host, link.hostToCouplerFace);
            updateMirroredStress(0.0F, getTheoreticalSpeed());
            switchToNonGeneratingMode(BridgeMode.IDLE);
        }

        MicrospaceManager.BoundaryKineticTargetStatus microStatus =
                MicrospaceManager.inspectBoundaryKineticTarget(link.host, link.hostToCouplerFace, true);
        // With no export source or a near-zero micro speed there is nothing to generate from, so
        // the coupler goes IDLE but keeps the reported cell for display.
        if (!microStatus.hasExportSource() || Math.abs(microStatus.signedTheoreticalSpeed()) < EPSILON) {
            arbitrationLeaderFace = null;
            refreshIdle(link, microStatus.microCell());
            return;
        }

        Direction reverseLeader = findPreferredReverseLeaderFace(link);
        arbitrationLeaderFace = reverseLeader;
        if (reverseLeader == link.hostToCouplerFace) {
            refreshReverse(link);
        } else {
            refreshStandby(link);
        }
    }

    /**
     * Drives the micro side from this normal network and mirrors the resulting micro stress back
     * as this block's stress impact.
     */
    private void refreshForward(Link link) {
        boolean enteringForward = bridgeMode != BridgeMode.FORWARD;
        // On entry the mirrored stress is zeroed, and switchToNonGeneratingMode detaches the block
        // as a generator if it was reversing.
        if (enteringForward) {
            updateMirroredStress(0.0F, getTheoreticalSpeed());
            switchToNonGeneratingMode(BridgeMode.FORWARD);
        }
        mirroredNormalLoadActual = 0.0F;
        microLocalLoadActual = 0.0F;
        reverseCapacityActual = 0.0F;
        reverseGeneratedSpeed = 0.0F;
        reverseExportRooted = false;

        float theoreticalSpeed = getTheoreticalSpeed();
        // During grace with no speed, the step returns before driving, so the last mirrored values
        // stay in place instead of dropping to zero for a tick.
        if (!nativeNormalSourcePresentNow && normalSourceTransitionGrace > 0 && Math.abs(theoreticalSpeed) < EPSILON) {
            return;
        }

        float normalCapacityActual = this.capacity;
        float normalStressActual = this.stress;
        // Subtracts this coupler's own mirrored stress to get the load from everything else, and
        // leaves the rest as the micro budget. Example: capacity 1024 and stress 700, of which 200
        // is mirrored, gives external 500 and a budget of 524. Both values are clamped at 0.
        float externalNormalStress = Math.max(0.0F, normalStressActual - mirroredMicroStressActual);
        float microCapacityBudget = Math.max(0.0F, normalCapacityActual - externalNormalStress);

        MicrospaceManager.KineticBridgeStatus status = MicrospaceManager.driveKineticBridge(
                link.host,
                link.hostToCouplerFace,
                theoreticalSpeed,
                microCapacityBudget
        );
        // The client's goggle lines show the mode, cell, capacity and breakdown; an inactive status carries 0 and EMPTY.
        boolean clientChanged = enteringForward || linkedMicroCell != status.microCell()
                || Float.compare(mirroredCapacityActual, status.capacityActual()) != 0
                || mirroredMicroOverstressed != status.overstressed()
                || !status.capacityBreakdown().equals(new NativeMicroSourceScalingMath.CapacityBreakdown(
                        rawNativeCapacityActual, effectiveNativeCapacityActual, importedCapacityActual, totalEffectiveCapacityActual));
        linkedMicroCell = status.microCell();

        // Inactive status: everything mirrored drops to zero and the stress is withdrawn from the
        // network.
        if (!status.active()) {
            mirroredCapacityActual = 0.0F;
            mirroredMicroOverstressed = false;
            applyCapacityBreakdown(NativeMicroSourceScalingMath.CapacityBreakdown.EMPTY);
            updateMirroredStress(0.0F, theoreticalSpeed);
            if (clientChanged) {
                sendData();
            }
            return;
        }

        applyCapacityBreakdown(status.capacityBreakdown());
        mirroredCapacityActual = status.capacityActual();
        mirroredMicroOverstressed = status.overstressed();
        // updateMirroredStress pushes to the network itself when the stress changed. The sendData
        // below covers changes that are only visible on the display.
        updateMirroredStress(status.stressActual(), theoreticalSpeed);
        if (clientChanged) {
            sendData();
        }
    }

    /**
     * Turns the micro export into generation on this normal network, sized by the reverse bridge
     * status.
     */
    private void refreshReverse(Link link) {
        // Same order as in refreshBridge: zero the mirrored stress while still FORWARD, then leave
        // it.
        if (bridgeMode == BridgeMode.FORWARD) {
            MicrospaceManager.clearKineticBridge(link.host, link.hostToCouplerFace);
            updateMirroredStress(0.0F, getTheoreticalSpeed());
            switchToNonGeneratingMode(BridgeMode.IDLE);
        }

        // The coupler's own network stress is passed as the normal-side load only once it is
        // already in REVERSE; the entering refresh passes 0.
        float normalLoadActual = bridgeMode == BridgeMode.REVERSE ? Math.max(0.0F, stress) : 0.0F;
        MicrospaceManager.ReverseKineticBridgeStatus status = MicrospaceManager.driveReverseKineticBridge(
                link.host,
                link.hostToCouplerFace,
                normalLoadActual
        );
        linkedMicroCell = status.microCell();

        // No active export or a near-zero speed: the host bridge is released and the coupler stops
        // generating.
        if (!status.active() || Math.abs(status.signedTheoreticalSpeed()) < EPSILON) {
            mirroredNormalLoadActual = 0.0F;
            microLocalLoadActual = 0.0F;
            mirroredCapacityActual = 0.0F;
            mirroredMicroOverstressed = false;
            reverseExportRooted = false;
            applyCapacityBreakdown(NativeMicroSourceScalingMath.CapacityBreakdown.EMPTY);
            MicrospaceManager.clearKineticBridge(link.host, link.hostToCouplerFace);
            switchToNonGeneratingMode(BridgeMode.IDLE);
            return;
        }

        reverseExportRooted = status.rootedExportSource();
        applyCapacityBreakdown(status.capacityBreakdown());
        mirroredNormalLoadActual = normalLoadActual;
        microLocalLoadActual = status.localStressActual();
        mirroredCapacityActual = status.capacityActual();
        mirroredMicroOverstressed = status.overstressed();
        // REVERSE reports micro stress for display only; a base of 0 keeps it off the normal
        // network's stress.
        mirroredMicroStressActual = status.stressActual();
        mirroredMicroStressBase = 0.0F;
        // Runs last because it may detach and reattach the block on its network.
        configureReverseGeneration(status.signedTheoreticalSpeed(), status.exportableCapacityActual());
    }

    /**
     * Queried by neighbouring couplers during arbitration. It detects afresh rather than reading
     * this tick's cached flag, and adds the FORWARD grace.
     */
    public boolean hasNativeNormalSourceForCoordination() {
        return detectNativeNormalSourceNow() || (bridgeMode == BridgeMode.FORWARD && normalSourceTransitionGrace > 0);
    }

    /**
     * When this block is driven from a source position, that source counts as native unless it is
     * a coupler that is not a rooted reverse source; an unloaded source counts as none. Otherwise
     * the network's sources are scanned. Any generator with nonzero speed other than this one
     * counts, except couplers that are not rooted reverse sources. This keeps couplers that only
     * pass micro rotation along from being treated as native.
     */
    private boolean detectNativeNormalSourceNow() {
        if (level == null) {
            return false;
        }

        if (hasSource()) {
            if (!level.isLoaded(source)) {
                return false;
            }
            BlockEntity sourceEntity = level.getBlockEntity(source);
            if (sourceEntity instanceof PrecisionKineticCouplerBlockEntity precisionSource) {
                return precisionSource.isRootedReverseSourceForTransit();
            }
            return true;
        }

        if (!hasNetwork()) {
            return false;
        }

        // Any failure while reading the network falls through to false.
        try {
            for (KineticBlockEntity sourceEntity : getOrCreateNetwork().sources.keySet()) {
                if (sourceEntity == this || Math.abs(sourceEntity.getGeneratedSpeed()) < EPSILON) {
                    continue;
                }
                if (!(sourceEntity instanceof PrecisionKineticCouplerBlockEntity precisionSource)) {
                    return true;
                }
                if (precisionSource.isRootedReverseSourceForTransit()) {
                    return true;
                }
            }
        } catch (Throwable ignored) {
        }

        return false;
    }

    /**
     * True only for a REVERSE coupler whose export is rooted and that is generating a nonzero
     * speed with a capacity above EPSILON.
     */
    public boolean isRootedReverseSourceForTransit() {
        return bridgeMode == BridgeMode.REVERSE
                && reverseExportRooted
                && Math.abs(reverseGeneratedSpeed) >= EPSILON
                && reverseCapacityActual > EPSILON;
    }

    // Among couplers on the same host that share a micro network, the one on the lowest face ordinal leads.
    private Direction findPreferredForwardLeaderFace(Link link) {
        // Inspected with the false flag here, unlike the reverse path, which passes true.
        MicrospaceManager.BoundaryKineticTargetStatus ownStatus =
                MicrospaceManager.inspectBoundaryKineticTarget(link.host, link.hostToCouplerFace, false);
        long ownMicroNetwork = ownStatus.networkId();
        Direction preferred = link.hostToCouplerFace;

        // preferred only moves to lower ordinals, so after the first match every later face is
        // skipped and the lowest qualifying face wins. Example: own face SOUTH, with a sourceless
        // coupler on DOWN and a sourced coupler on the same network on NORTH, gives NORTH.
        for (Direction face : DIRECTIONS) {
            if (face.ordinal() >= preferred.ordinal()) {
                continue;
            }
            PrecisionKineticCouplerBlockEntity other = adjacentCouplerForFace(link.host, face);
            if (other == null || !other.hasNativeNormalSourceForCoordination()) {
                continue;
            }
            MicrospaceManager.BoundaryKineticTargetStatus otherStatus =
                    MicrospaceManager.inspectBoundaryKineticTarget(link.host, face, false);
            if (sameNetworkKey(ownMicroNetwork, otherStatus.networkId())) {
                preferred = face;
            }
        }

        return preferred;
    }

    /**
     * Leadership among exporting couplers. Only couplers without a native source and with a live
     * export are candidates. Of those whose pairing with this one KineticBridgeArbitration reports
     * as conflicting, the lowest face ordinal leads.
     */
    private Direction findPreferredReverseLeaderFace(Link link) {
        long ownNormalNetwork = normalNetworkKey();
        MicrospaceManager.BoundaryKineticTargetStatus ownMicro =
                MicrospaceManager.inspectBoundaryKineticTarget(link.host, link.hostToCouplerFace, true);
        long ownMicroNetwork = ownMicro.networkId();
        Direction preferred = link.hostToCouplerFace;

        for (Direction face : DIRECTIONS) {
            if (face.ordinal() >= preferred.ordinal()) {
                continue;
            }
            PrecisionKineticCouplerBlockEntity other = adjacentCouplerForFace(link.host, face);
            if (other == null || other.hasNativeNormalSourceForCoordination()) {
                continue;
            }
            MicrospaceManager.BoundaryKineticTargetStatus otherMicro =
                    MicrospaceManager.inspectBoundaryKineticTarget(link.host, face, true);
            if (!otherMicro.hasExportSource() || Math.abs(otherMicro.signedTheoreticalSpeed()) < EPSILON) {
                continue;
            }
            if (KineticBridgeArbitration.reverseCandidateConflicts(
                    ownMicroNetwork,
                    otherMicro.networkId(),
                    ownNormalNetwork,
                    other.normalNetworkKey())) {
                preferred = face;
            }
        }

        return preferred;
    }

    /**
     * Returns the coupler on the given face only if it is loaded and enabled, and its own
     * single-host lookup resolves to this same host and face. A coupler on another axis or
     * touching two hosts is therefore excluded.
     */
    private PrecisionKineticCouplerBlockEntity adjacentCouplerForFace(PrecisionSpaceBlockEntity host, Direction face) {
        if (level == null) {
            return null;
        }
        BlockPos couplerPos = host.getBlockPos().relative(face);
        if (!level.isLoaded(couplerPos)) {
            return null;
        }
        BlockEntity blockEntity = level.getBlockEntity(couplerPos);
        if (!(blockEntity instanceof PrecisionKineticCouplerBlockEntity other) || !other.isKineticBridgeEnabled()) {
            return null;
        }

        Direction.Axis otherAxis = other.getBlockState().getValue(RotatedPillarKineticBlock.AXIS);
        Link otherLink = other.findSingleAdjacentPrecisionSpace(otherAxis);
        if (otherLink == null || otherLink.host != host || otherLink.hostToCouplerFace != face) {
            return null;
        }
        return other;
    }

    private long normalNetworkKey() {
        // Long.MIN_VALUE stands for no network.
        return network == null ? Long.MIN_VALUE : network.longValue();
    }

    private static boolean sameNetworkKey(long first, long second) {
        return first == second;
    }

    /**
     * Releases the host bridge and zeroes all mirrored and reverse values, but keeps the micro
     * cell so the goggles can still show it next to the leader face.
     */
    private void refreshStandby(Link link) {
        MicrospaceManager.BoundaryKineticTargetStatus status =
                MicrospaceManager.inspectBoundaryKineticTarget(link.host, link.hostToCouplerFace, true);
        linkedMicroCell = status.microCell();
        MicrospaceManager.clearKineticBridge(link.host, link.hostToCouplerFace);
        updateMirroredStress(0.0F, getTheoreticalSpeed());
        mirroredNormalLoadActual = 0.0F;
        microLocalLoadActual = 0.0F;
        mirroredCapacityActual = 0.0F;
        mirroredMicroOverstressed = false;
        reverseCapacityActual = 0.0F;
        reverseExportRooted = false;
        applyCapacityBreakdown(NativeMicroSourceScalingMath.CapacityBreakdown.EMPTY);
        switchToNonGeneratingMode(BridgeMode.STANDBY);
    }

    /**
     * Same teardown as standby but ends in IDLE and records the cell the caller already inspected.
     */
    private void refreshIdle(Link link, int microCell) {
        linkedMicroCell = microCell;
        MicrospaceManager.clearKineticBridge(link.host, link.hostToCouplerFace);
        updateMirroredStress(0.0F, getTheoreticalSpeed());
        mirroredNormalLoadActual = 0.0F;
        microLocalLoadActual = 0.0F;
        mirroredCapacityActual = 0.0F;
        mirroredMicroOverstressed = false;
        reverseCapacityActual = 0.0F;
        reverseExportRooted = false;
        applyCapacityBreakdown(NativeMicroSourceScalingMath.CapacityBreakdown.EMPTY);
        switchToNonGeneratingMode(BridgeMode.IDLE);
    }

    /**
     * Clamps the stress at zero and divides it by the absolute speed. For example, 64 stress at 16
     * RPM gives a base of 4. Under EPSILON the base becomes 0 while the actual value is kept. Only
     * when something changed and the mode is FORWARD on a server with a network is the new stress
     * applied to the network and synced.
     */
    private void updateMirroredStress(float stressActual, float theoreticalSpeed) {
        stressActual = Math.max(0.0F, stressActual);
        float absSpeed = Math.abs(theoreticalSpeed);
        float newBase = absSpeed < EPSILON ? 0.0F : stressActual / absSpeed;

        boolean changed = Float.compare(newBase, mirroredMicroStressBase) != 0
                || Float.compare(stressActual, mirroredMicroStressActual) != 0;

        mirroredMicroStressBase = newBase;
        mirroredMicroStressActual = stressActual;

        if (!changed) {
            return;
        }

        setChanged();
        if (level != null && !level.isClientSide && hasNetwork() && bridgeMode == BridgeMode.FORWARD) {
            getOrCreateNetwork().updateStressFor(this, calculateStressApplied());
            sendData();
        }
    }

    /**
     * A speed under EPSILON is snapped to 0 and a negative capacity to 0. Entering generation,
     * which includes REVERSE at zero speed, removes the block from its network, detaches it and
     * drops its source, then lets updateGeneratedRotation attach it as a generator. While already
     * generating, a speed change goes through updateGeneratedRotation, and a capacity-only change
     * updates the network in place.
     */
    private void configureReverseGeneration(float signedSpeed, float capacityActual) {
        signedSpeed = Math.abs(signedSpeed) < EPSILON ? 0.0F : signedSpeed;
        capacityActual = Math.max(0.0F, capacityActual);

        boolean wasReverseGenerator = bridgeMode == BridgeMode.REVERSE && Math.abs(reverseGeneratedSpeed) >= EPSILON;
        boolean speedChanged = Float.compare(reverseGeneratedSpeed, signedSpeed) != 0;
        boolean capacityChanged = Float.compare(reverseCapacityActual, capacityActual) != 0;

        bridgeMode = BridgeMode.REVERSE;
        reverseGeneratedSpeed = signedSpeed;
        reverseCapacityActual = capacityActual;
        mirroredMicroStressBase = 0.0F;

        setChanged();
        if (level == null || level.isClientSide) {
            return;
        }

        if (!wasReverseGenerator) {
            if (hasNetwork()) {
                getOrCreateNetwork().remove(this);
            }
            detachKinetics();
            removeSource();
            updateSpeed = true;
            updateGeneratedRotation();
            sendData();
            return;
        }

        if (speedChanged) {
            updateGeneratedRotation();
            return;
        }

        if (capacityChanged && hasNetwork()) {
            getOrCreateNetwork().updateCapacityFor(this, calculateAddedStressCapacity());
            getOrCreateNetwork().updateNetwork();
            sendData();
        }
    }

    /**
     * Rejects REVERSE, which has its own path, and zeroes every reverse value. Only a block that
     * was actually generating is detached and reattached as a plain member, so moves between IDLE,
     * STANDBY and FORWARD leave the network untouched.
     */
    private void switchToNonGeneratingMode(BridgeMode newMode) {
        if (newMode == BridgeMode.REVERSE) {
            throw new IllegalArgumentException("Use configureReverseGeneration for REVERSE mode");
        }

        boolean wasReverseGenerator = bridgeMode == BridgeMode.REVERSE && Math.abs(reverseGeneratedSpeed) >= EPSILON;
        bridgeMode = newMode;
        reverseGeneratedSpeed = 0.0F;
        reverseCapacityActual = 0.0F;
        reverseExportRooted = false;
        setChanged();

        if (!wasReverseGenerator || level == null || level.isClientSide) {
            return;
        }

        if (hasNetwork()) {
            getOrCreateNetwork().remove(this);
        }
        detachKinetics();
        removeSource();
        updateSpeed = true;
        attachKinetics();
        sendData();
    }

    /**
     * Checks only the two directions on the axis and skips unloaded positions. A second host makes
     * it return null. The link stores the host's face toward the coupler; for example, a host to
     * the WEST gives EAST.
     */
    private Link findSingleAdjacentPrecisionSpace(Direction.Axis axis) {
        Link found = null;

        for (Direction direction : DIRECTIONS) {
            if (direction.getAxis() != axis) {
                continue;
            }

            BlockPos adjacentPos = worldPosition.relative(direction);
            if (!level.isLoaded(adjacentPos)) {
                continue;
            }

            BlockEntity blockEntity = level.getBlockEntity(adjacentPos);
            if (!(blockEntity instanceof PrecisionSpaceBlockEntity host)) {
                continue;
            }

            Link candidate = new Link(host, direction.getOpposite());
            if (found != null) {
                return null;
            }
            found = candidate;
        }

        return found;
    }

    /**
     * Releases the old host's bridge if that host is still loaded, then resets the link and
     * mirrored values. The mode is left for the caller to set. The stress is zeroed last so that a
     * FORWARD coupler withdraws it from the network.
     */
    private void clearPreviousBridge() {
        if (level != null && lastHostPos != null && lastHostFace != null && level.isLoaded(lastHostPos)) {
            BlockEntity blockEntity = level.getBlockEntity(lastHostPos);
            if (blockEntity instanceof PrecisionSpaceBlockEntity host) {
                MicrospaceManager.clearKineticBridge(host, lastHostFace);
            }
        }

        lastHostPos = null;
        lastHostFace = null;
        linkedMicroCell = -1;
        arbitrationLeaderFace = null;
        mirroredCapacityActual = 0.0F;
        mirroredMicroOverstressed = false;
        mirroredNormalLoadActual = 0.0F;
        microLocalLoadActual = 0.0F;
        reverseExportRooted = false;
        applyCapacityBreakdown(NativeMicroSourceScalingMath.CapacityBreakdown.EMPTY);
        updateMirroredStress(0.0F, getTheoreticalSpeed());
    }

    /**
     * Clamps each component at zero, so display and classification never see negative capacity.
     */
    private void applyCapacityBreakdown(NativeMicroSourceScalingMath.CapacityBreakdown breakdown) {
        rawNativeCapacityActual = Math.max(0.0F, breakdown.rawNativeCapacity());
        effectiveNativeCapacityActual = Math.max(0.0F, breakdown.effectiveNativeCapacity());
        importedCapacityActual = Math.max(0.0F, breakdown.importedCapacity());
        totalEffectiveCapacityActual = Math.max(0.0F, breakdown.totalEffectiveCapacity());
    }

    /**
     * Native capacity takes precedence over imported; with neither above EPSILON the source shows
     * as outside.
     */
    private NativeMicroSourceScalingMath.SourceKind displayedSourceKind() {
        if (rawNativeCapacityActual > EPSILON) {
            return NativeMicroSourceScalingMath.SourceKind.NATIVE;
        }
        if (importedCapacityActual > EPSILON) {
            return NativeMicroSourceScalingMath.SourceKind.IMPORTED;
        }
        return NativeMicroSourceScalingMath.SourceKind.OUTSIDE;
    }

    /**
     * Accessors for the mirrored state; on the client these hold the values last received through
     * read.
     */
    public BridgeMode getBridgeMode() {
        return bridgeMode;
    }

    public float getMirroredMicroStressActual() {
        return mirroredMicroStressActual;
    }

    public float getMirroredCapacityActual() {
        return mirroredCapacityActual;
    }

    public float getReverseGeneratedSpeed() {
        return reverseGeneratedSpeed;
    }

    public float getReverseCapacityActual() {
        return reverseCapacityActual;
    }

    public float getMirroredNormalLoadActual() {
        return mirroredNormalLoadActual;
    }

    public float getMicroLocalLoadActual() {
        return microLocalLoadActual;
    }

    /**
     * -1 when there is no linked cell.
     */
    public int getLinkedMicroCell() {
        return linkedMicroCell;
    }

    public boolean isMirroredMicroOverstressed() {
        return mirroredMicroOverstressed;
    }


    public Direction getArbitrationLeaderFace() {
        return arbitrationLeaderFace;
    }

    public int getNormalSourceTransitionGrace() {
        return normalSourceTransitionGrace;
    }

    /**
     * Always returns true, so the tooltip is always shown.
     */
    public boolean addToGoggleTooltip(List<Component> tooltip, boolean isPlayerSneaking) {
        return addKineticBridgeGoggleTooltip(tooltip, isPlayerSneaking, true);
    }

    /**
     * includeTitle lets a subclass add these lines under its own title. Common lines come first,
     * then lines for the current mode, the source classification, the sneaking-only breakdown, the
     * overstress warning and the sneaking-only normal network line.
     */
    protected boolean addKineticBridgeGoggleTooltip(List<Component> tooltip, boolean isPlayerSneaking, boolean includeTitle) {
        if (includeTitle) {
            PrecisionGoggleText.title(tooltip, "goggles.galtaria.kinetic.title");
        }

        // The key is built from the lowercased enum name, so REVERSE selects the key ending in
        // ".mode.reverse". Locale.ROOT keeps that independent of the system locale.
        PrecisionGoggleText.line(tooltip, "goggles.galtaria.kinetic.mode",
                PrecisionGoggleText.translatedValue("goggles.galtaria.kinetic.mode." + bridgeMode.name().toLowerCase(Locale.ROOT)));
        PrecisionGoggleText.line(tooltip, "goggles.galtaria.generic.micro_cell", PrecisionGoggleText.cell(linkedMicroCell));
        PrecisionGoggleText.line(tooltip, "goggles.galtaria.kinetic.rpm", PrecisionGoggleText.decimal(getTheoreticalSpeed()));
        PrecisionGoggleText.line(tooltip, "goggles.galtaria.kinetic.native_multiplier", PrecisionGoggleText.ratio(GaltaRiaServerConfig.nativeMicroSourceMultiplier()));

        switch (bridgeMode) {
            case FORWARD -> {
                PrecisionGoggleText.line(tooltip, "goggles.galtaria.kinetic.micro_load", PrecisionGoggleText.decimal(mirroredMicroStressActual));
                PrecisionGoggleText.line(tooltip, "goggles.galtaria.kinetic.micro_capacity", PrecisionGoggleText.decimal(mirroredCapacityActual));
            }
            case REVERSE -> {
                PrecisionGoggleText.line(tooltip, "goggles.galtaria.kinetic.export_capacity", PrecisionGoggleText.decimal(reverseCapacityActual));
                PrecisionGoggleText.line(tooltip, "goggles.galtaria.kinetic.micro_local_load", PrecisionGoggleText.decimal(microLocalLoadActual));
                PrecisionGoggleText.line(tooltip, "goggles.galtaria.kinetic.normal_load", PrecisionGoggleText.decimal(mirroredNormalLoadActual));
            }
            case STANDBY -> PrecisionGoggleText.line(tooltip, "goggles.galtaria.kinetic.leader_face", PrecisionGoggleText.direction(arbitrationLeaderFace));
            case IDLE -> {
            }
        }

        PrecisionGoggleText.line(tooltip, "goggles.galtaria.kinetic.source_classification",
                PrecisionGoggleText.translatedValue(sourceClassificationKey()));

        if (isPlayerSneaking) {
            PrecisionGoggleText.line(tooltip, "goggles.galtaria.kinetic.raw_native_capacity", PrecisionGoggleText.decimal(rawNativeCapacityActual));
            PrecisionGoggleText.line(tooltip, "goggles.galtaria.kinetic.effective_native_capacity", PrecisionGoggleText.decimal(effectiveNativeCapacityActual));
            PrecisionGoggleText.line(tooltip, "goggles.galtaria.kinetic.imported_capacity", PrecisionGoggleText.decimal(importedCapacityActual));
            PrecisionGoggleText.line(tooltip, "goggles.galtaria.kinetic.total_effective_capacity", PrecisionGoggleText.decimal(totalEffectiveCapacityActual));
        }

        if (mirroredMicroOverstressed) {
            PrecisionGoggleText.warning(tooltip, "goggles.galtaria.kinetic.overstressed");
        }

        if (isPlayerSneaking) {
            PrecisionGoggleText.line(tooltip, "goggles.galtaria.kinetic.normal_network", PrecisionGoggleText.decimal(stress), PrecisionGoggleText.decimal(capacity));
            // STANDBY already printed the leader face above, so it is not repeated here.
            if (arbitrationLeaderFace != null && bridgeMode != BridgeMode.STANDBY) {
                PrecisionGoggleText.line(tooltip, "goggles.galtaria.kinetic.leader_face", PrecisionGoggleText.direction(arbitrationLeaderFace));
            }
        }

        return true;
    }

    /**
     * Both native and imported capacity above EPSILON give "mixed"; otherwise the dominant kind
     * decides.
     */
    private String sourceClassificationKey() {
        if (rawNativeCapacityActual > EPSILON && importedCapacityActual > EPSILON) {
            return "goggles.galtaria.kinetic.source.mixed";
        }
        return switch (displayedSourceKind()) {
            case NATIVE -> "goggles.galtaria.kinetic.source.native";
            case IMPORTED -> "goggles.galtaria.kinetic.source.imported";
            case OUTSIDE -> "goggles.galtaria.kinetic.source.none";
        };
    }

    /**
     * The leader face is stored as its ordinal, with -1 for null. The observation values, grace
     * and rooted flag are not written.
     */
    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        tag.putFloat(TAG_MIRRORED_STRESS_BASE, mirroredMicroStressBase);
        tag.putFloat(TAG_MIRRORED_STRESS_ACTUAL, mirroredMicroStressActual);
        tag.putFloat(TAG_MIRRORED_CAPACITY_ACTUAL, mirroredCapacityActual);
        tag.putInt(TAG_LINKED_MICRO_CELL, linkedMicroCell);
        tag.putBoolean(TAG_MICRO_OVERSTRESSED, mirroredMicroOverstressed);
        tag.putString(TAG_MODE, bridgeMode.name());
        tag.putFloat(TAG_REVERSE_SPEED, reverseGeneratedSpeed);
        tag.putFloat(TAG_REVERSE_CAPACITY, reverseCapacityActual);
        tag.putFloat(TAG_MIRRORED_NORMAL_LOAD, mirroredNormalLoadActual);
        tag.putFloat(TAG_MICRO_LOCAL_LOAD, microLocalLoadActual);
        tag.putInt(TAG_ARBITRATION_LEADER_FACE, arbitrationLeaderFace == null ? -1 : arbitrationLeaderFace.ordinal());
        tag.putFloat(TAG_RAW_NATIVE_CAPACITY, rawNativeCapacityActual);
        tag.putFloat(TAG_EFFECTIVE_NATIVE_CAPACITY, effectiveNativeCapacityActual);
        tag.putFloat(TAG_IMPORTED_CAPACITY, importedCapacityActual);
        tag.putFloat(TAG_TOTAL_EFFECTIVE_CAPACITY, totalEffectiveCapacityActual);
        super.write(tag, registries, clientPacket);
    }

    /**
     * Loaded values are clamped as when set. A missing cell becomes -1, and an unknown mode name
     * falls back to IDLE.
     */
    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        mirroredMicroStressBase = Math.max(0.0F, tag.getFloat(TAG_MIRRORED_STRESS_BASE));
        mirroredMicroStressActual = Math.max(0.0F, tag.getFloat(TAG_MIRRORED_STRESS_ACTUAL));
        mirroredCapacityActual = Math.max(0.0F, tag.getFloat(TAG_MIRRORED_CAPACITY_ACTUAL));
        linkedMicroCell = tag.contains(TAG_LINKED_MICRO_CELL) ? tag.getInt(TAG_LINKED_MICRO_CELL) : -1;
        mirroredMicroOverstressed = tag.getBoolean(TAG_MICRO_OVERSTRESSED);
        bridgeMode = BridgeMode.IDLE;
        if (tag.contains(TAG_MODE)) {
            try {
                bridgeMode = BridgeMode.valueOf(tag.getString(TAG_MODE));
            } catch (IllegalArgumentException ignored) {
                bridgeMode = BridgeMode.IDLE;
            }
        }
        // Left unclamped because the generated speed is signed.
        reverseGeneratedSpeed = tag.getFloat(TAG_REVERSE_SPEED);
        reverseCapacityActual = Math.max(0.0F, tag.getFloat(TAG_REVERSE_CAPACITY));
        mirroredNormalLoadActual = Math.max(0.0F, tag.getFloat(TAG_MIRRORED_NORMAL_LOAD));
        microLocalLoadActual = Math.max(0.0F, tag.getFloat(TAG_MICRO_LOCAL_LOAD));
        // A freshly loaded coupler never counts as a rooted reverse source for others until a
        // server refresh sets this again.
        reverseExportRooted = false;
        rawNativeCapacityActual = Math.max(0.0F, tag.getFloat(TAG_RAW_NATIVE_CAPACITY));
        effectiveNativeCapacityActual = Math.max(0.0F, tag.getFloat(TAG_EFFECTIVE_NATIVE_CAPACITY));
        importedCapacityActual = Math.max(0.0F, tag.getFloat(TAG_IMPORTED_CAPACITY));
        totalEffectiveCapacityActual = Math.max(0.0F, tag.getFloat(TAG_TOTAL_EFFECTIVE_CAPACITY));
        arbitrationLeaderFace = null;
        if (tag.contains(TAG_ARBITRATION_LEADER_FACE)) {
            int ordinal = tag.getInt(TAG_ARBITRATION_LEADER_FACE);
            // An out-of-range ordinal, including the -1 written for null, leaves the leader face
            // null.
            if (ordinal >= 0 && ordinal < DIRECTIONS.length) {
                arbitrationLeaderFace = DIRECTIONS[ordinal];
            }
        }
        super.read(tag, registries, clientPacket);
    }

    @Override
    public void onChunkUnloaded() {
        if (level != null && !level.isClientSide) {
            clearPreviousBridge();
        }
        super.onChunkUnloaded();
    }

    @Override
    public void remove() {
        // Same release on removal, done before super.remove detaches the block.
        if (level != null && !level.isClientSide) {
            clearPreviousBridge();
        }
        super.remove();
    }

    /**
     * Pairs the host with the host's face that points toward this coupler.
     */
    private record Link(PrecisionSpaceBlockEntity host, Direction hostToCouplerFace) {
    }
}
