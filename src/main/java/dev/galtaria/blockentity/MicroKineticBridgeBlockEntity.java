/*
 * Acts as a Create kinetic block entity that either generates rotation at a target speed with a
 * given stress capacity, or sits on the network as a consumer applying a given stress load.
 * Callers pick the role through setForwardTransfer, setReverseLoad or setIdle. Each of these
 * funnels into applyTransfer, which stores the targets, ignores calls that change nothing, and
 * pushes capacity or stress into the network on the server. Moving between generating and not
 * generating detaches and re-attaches the block. The targets persist through write and read, but
 * the rooted flag does not.
 */
package dev.galtaria.blockentity;

import com.simibubi.create.content.kinetics.base.GeneratingKineticBlockEntity;

import dev.galtaria.registry.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.state.BlockState;

public final class MicroKineticBridgeBlockEntity extends GeneratingKineticBlockEntity {

    private static final String TAG_TARGET_SPEED = "TargetSpeed";
    private static final String TAG_TARGET_CAPACITY = "TargetCapacityActual";
    private static final String TAG_TARGET_STRESS = "TargetStressActual";
    private static final String TAG_TARGET_STRESS_BASE = "TargetStressBase";
    /**
     * Any speed whose magnitude is below this counts as zero: the block is then not a generator,
     * and divisions by speed are skipped.
     */
    private static final float EPSILON = 1.0e-4F;

    private float targetSpeed;
    private float targetCapacityActual;
    private float targetStressActual;
    private float targetStressBase;
    /**
     * This flag is never written to NBT; read resets it to false.
     */
    private boolean forwardTransferRooted;

    public MicroKineticBridgeBlockEntity(final BlockPos pos, final BlockState state) {
        super(ModBlockEntities.MICRO_KINETIC_BRIDGE.get(), pos, state);
    }

    @Override
    public float getGeneratedSpeed() {
        return targetSpeed;
    }

    @Override
    public float calculateAddedStressCapacity() {
        final float speed = Math.abs(getGeneratedSpeed());
        // The absolute capacity is divided by speed to give capacity per unit of speed. For
        // example, 2048 at speed -64 gives 32. Near zero speed the method returns 0 rather than
        // dividing by a tiny number.
        final float base = speed < EPSILON ? 0.0F : targetCapacityActual / speed;
        this.lastCapacityProvided = base;
        return base;
    }

    @Override
    public float calculateStressApplied() {
        // The per-speed base computed in setReverseLoad is reported here, not the absolute load.
        this.lastStressApplied = targetStressBase;
        return targetStressBase;
    }

    public void setForwardTransfer(final float signedSpeed, final float capacityActual) {
        // This overload always marks the import as rooted.
        setForwardTransfer(signedSpeed, capacityActual, true);
    }

    public void setForwardTransfer(final float signedSpeed, final float capacityActual,
                                   final boolean rootedImport) {
        setForwardTransferRooted(rootedImport);
        // Forward mode clears any stress and clamps a negative capacity to 0.
        applyTransfer(signedSpeed, Math.max(0.0F, capacityActual), 0.0F, 0.0F);
    }

    public void setReverseLoad(final float referenceSpeed, final float stressActual) {
        setForwardTransferRooted(false);
        final float load = Math.max(0.0F, stressActual);
        final float absSpeed = Math.abs(referenceSpeed);
        // The absolute load is converted to stress per unit of speed. For example, a load of 512
        // at reference speed -32 gives a base of 16. At zero speed the base is 0, while
        // targetStressActual still records 512.
        final float stressBase = absSpeed < EPSILON ? 0.0F : load / absSpeed;
        // A speed of 0 makes the block a consumer rather than a generator.
        applyTransfer(0.0F, 0.0F, load, stressBase);
    }

    public void setIdle() {
        setForwardTransferRooted(false);
        applyTransfer(0.0F, 0.0F, 0.0F, 0.0F);
    }

    private void setForwardTransferRooted(final boolean rooted) {
        // When the flag is unchanged, returning early avoids a needless setChanged.
        if (this.forwardTransferRooted == rooted) return;
        this.forwardTransferRooted = rooted;
        setChanged();
    }

    private void applyTransfer(final float newSpeed, final float newCapacityActual,
                               final float newStressActual, final float newStressBase) {
        final boolean wasGenerator = Math.abs(this.targetSpeed) >= EPSILON;
        final boolean willGenerate = Math.abs(newSpeed) >= EPSILON;
        final boolean speedChanged = Float.compare(this.targetSpeed, newSpeed) != 0;
        final boolean capacityChanged = Float.compare(this.targetCapacityActual, newCapacityActual) != 0;
        final boolean stressChanged = Float.compare(this.targetStressBase, newStressBase) != 0
                || Float.compare(this.targetStressActual, newStressActual) != 0;

        // Identical repeated calls return here, so they send no network updates or sync packets.
        if (!speedChanged && !capacityChanged && !stressChanged) return;

        this.targetSpeed = newSpeed;
        // Values are clamped again so no path can store a negative capacity or stress.
        this.targetCapacityActual = Math.max(0.0F, newCapacityActual);
        this.targetStressActual = Math.max(0.0F, newStressActual);
        this.targetStressBase = Math.max(0.0F, newStressBase);
        setChanged();

        // Targets are still stored when there is no level or on the client, but network work
        // happens only on the server.
        if (level == null || level.isClientSide) return;

        // Switching between source and consumer role requires re-attaching to the network.
        if (wasGenerator != willGenerate) {
            // To change role, the block leaves the network and drops its source before
            // re-attaching in its new role, either as a generator or as a consumer whose stress is
            // pushed at once.
            if (hasNetwork()) {
                getOrCreateNetwork().remove(this);
            }
            detachKinetics();
            removeSource();
            this.updateSpeed = true;
            if (willGenerate) {
                updateGeneratedRotation();
            } else {
                attachKinetics();
                if (hasNetwork()) {
                    getOrCreateNetwork().updateStressFor(this, calculateStressApplied());
                    getOrCreateNetwork().updateNetwork();
                    sendData();
                }
            }
            return;
        }

        // When the block is still generating but its speed changed, updateGeneratedRotation takes
        // over. This skips the separate capacity and stress pushes below.
        if (willGenerate && speedChanged) {
            updateGeneratedRotation();
            return;
        }

        // If the role and speed are unchanged, only the network entries that actually changed are
        // updated before the network is recalculated and synced.
        if (hasNetwork()) {
            if (capacityChanged) {
                getOrCreateNetwork().updateCapacityFor(this, calculateAddedStressCapacity());
            }
            if (stressChanged) {
                getOrCreateNetwork().updateStressFor(this, calculateStressApplied());
            }
            getOrCreateNetwork().updateNetwork();
            sendData();
        }
    }

    public float getTargetSpeed() { return targetSpeed; }
    public float getTargetCapacityActual() { return targetCapacityActual; }
    public float getTargetStressActual() { return targetStressActual; }
    public boolean isForwardSourceMode() { return Math.abs(targetSpeed) >= EPSILON; }
    public boolean isForwardTransferRooted() {
        // A rooted import is reported only while the block is actually generating.
        return isForwardSourceMode() && forwardTransferRooted;
    }
    /**
     * These values come from the base class's view of the attached network, not from this block's
     * targets.
     */
    public float getNetworkStressActual() { return stress; }
    public float getNetworkCapacityActual() { return capacity; }

    public boolean isNetworkOverstressed() { return overStressed; }

    @Override
    protected void write(final CompoundTag tag, final HolderLookup.Provider registries,
                         final boolean clientPacket) {
        tag.putFloat(TAG_TARGET_SPEED, targetSpeed);
        tag.putFloat(TAG_TARGET_CAPACITY, targetCapacityActual);
        tag.putFloat(TAG_TARGET_STRESS, targetStressActual);
        tag.putFloat(TAG_TARGET_STRESS_BASE, targetStressBase);
        super.write(tag, registries, clientPacket);
    }

    @Override
    protected void read(final CompoundTag tag, final HolderLookup.Provider registries,
                        final boolean clientPacket) {
        // The targets are restored before the base-class state is read; missing keys read as 0.
        targetSpeed = tag.getFloat(TAG_TARGET_SPEED);
        targetCapacityActual = Math.max(0.0F, tag.getFloat(TAG_TARGET_CAPACITY));
        targetStressActual = Math.max(0.0F, tag.getFloat(TAG_TARGET_STRESS));
        targetStressBase = Math.max(0.0F, tag.getFloat(TAG_TARGET_STRESS_BASE));
        // Because the flag is not stored, a freshly loaded block reports not-rooted until a setter
        // runs.
        forwardTransferRooted = false;
        super.read(tag, registries, clientPacket);
    }
}
