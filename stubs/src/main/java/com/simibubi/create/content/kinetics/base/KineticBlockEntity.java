// Stand-in for Create's KineticBlockEntity: rotation speed, source, network id and the network's stress/capacity as seen by one block.
package com.simibubi.create.content.kinetics.base;

import com.simibubi.create.Create;
import com.simibubi.create.api.equipment.goggles.IHaveGoggleInformation;
import com.simibubi.create.api.equipment.goggles.IHaveHoveringInformation;
import com.simibubi.create.api.stress.BlockStressValues;
import com.simibubi.create.content.kinetics.KineticNetwork;
import com.simibubi.create.content.kinetics.RotationPropagator;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class KineticBlockEntity extends SmartBlockEntity implements IHaveGoggleInformation, IHaveHoveringInformation {
    /** Id of the kinetic network this block belongs to; null when it does not turn. */
    public Long network;
    /** The neighbour this block receives its rotation from; null for the generating root or when still. */
    public BlockPos source;

    protected float speed;
    protected float capacity;
    protected float stress;
    protected boolean overStressed;
    protected int networkSize;
    protected float lastStressApplied;
    protected float lastCapacityProvided;
    /** True while this block still has to join the shafts around it. */
    protected boolean updateSpeed = true;

    private boolean detached;
    private boolean rejoinSavedNetwork;

    public KineticBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
    }

    @Override
    public void initialize() {
        super.initialize();
        if (level == null || level.isClientSide) {
            return;
        }
        if (rejoinSavedNetwork && network != null) {
            // Loaded from a save: rejoin the saved network; the network counts the members that
            // have not loaded yet from the saved totals.
            rejoinSavedNetwork = false;
            KineticNetwork net = getOrCreateNetwork();
            if (!net.initialized) {
                net.initFromTE(capacity, stress, networkSize);
            }
            net.addSilently(this, lastCapacityProvided, lastStressApplied);
            net.updateNetwork();
            updateSpeed = false;
        }
    }

    @Override
    public void tick() {
        super.tick();
        if (level != null && !level.isClientSide && updateSpeed) {
            attachKinetics();
        }
    }

    // ---- speed ----

    /** Effective speed: 0 while the network is overstressed. */
    public float getSpeed() {
        if (overStressed && IRotate.StressImpact.isEnabled()) {
            return 0;
        }
        return getTheoreticalSpeed();
    }

    public float getTheoreticalSpeed() {
        return speed;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    /** Speed this block generates by itself (0 unless it is a generator). */
    public float getGeneratedSpeed() {
        return 0;
    }

    public void onSpeedChanged(float previousSpeed) {
    }

    public boolean needsSpeedUpdate() {
        return updateSpeed;
    }

    // ---- source / network ----

    public boolean hasSource() {
        return source != null;
    }

    /** True for a block that currently feeds rotation (and capacity) into its network. */
    public boolean isSource() {
        return false;
    }

    public void setSource(BlockPos source) {
        this.source = source == null ? null : source.immutable();
    }

    public void removeSource() {
        float previous = speed;
        source = null;
        speed = 0;
        if (Float.compare(previous, 0) != 0) {
            onSpeedChanged(previous);
        }
        setChanged();
    }

    public boolean hasNetwork() {
        return network != null;
    }

    public void setNetwork(Long network) {
        this.network = network;
    }

    /** The network object of this block's network id (null when it has none). */
    public KineticNetwork getOrCreateNetwork() {
        return Create.TORQUE_PROPAGATOR.getOrCreateNetworkFor(this);
    }

    /** Joins the shafts around this block and re-propagates rotation through them. */
    public void attachKinetics() {
        updateSpeed = false;
        RotationPropagator.handleAdded(level, worldPosition, this);
    }

    /** Leaves the shafts around this block; the neighbours' rotation is worked out without it. */
    public void detachKinetics() {
        RotationPropagator.handleRemoved(level, worldPosition, this);
    }

    /** Called when the block goes away: leave the network and the shafts once. */
    public void detachFromWorld() {
        if (level == null || level.isClientSide || detached) {
            return;
        }
        if (hasNetwork()) {
            KineticNetwork net = getOrCreateNetwork();
            if (net != null) {
                net.remove(this);
            }
        }
        detachKinetics();
    }

    public boolean isDetached() {
        return detached;
    }

    public void setDetached(boolean detached) {
        this.detached = detached;
    }

    // ---- stress ----

    /** Stress this block applies per unit of speed. */
    public float calculateStressApplied() {
        lastStressApplied = (float) BlockStressValues.getImpact(getBlockState().getBlock());
        return lastStressApplied;
    }

    /** Capacity this block adds per unit of generated speed. */
    public float calculateAddedStressCapacity() {
        lastCapacityProvided = 0;
        return 0;
    }

    /** Takes the network's totals (capacity and stress in su, member count). */
    public void updateFromNetwork(float maxStress, float currentStress, int networkSize) {
        boolean changed = Float.compare(capacity, maxStress) != 0 || Float.compare(stress, currentStress) != 0
                || this.networkSize != networkSize;
        this.capacity = maxStress;
        this.stress = currentStress;
        this.networkSize = networkSize;
        boolean over = IRotate.StressImpact.isEnabled() && currentStress > maxStress;
        if (over != overStressed) {
            overStressed = over;
            changed = true;
            onSpeedChanged(speed);
        }
        if (changed) {
            setChanged();
            sendData();
        }
    }

    public boolean isOverStressed() {
        return overStressed;
    }

    @Override
    public void remove() {
        detachFromWorld();
        super.remove();
    }

    // ---- data ----

    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        tag.putFloat("Speed", speed);
        if (source != null) {
            CompoundTag sourceTag = new CompoundTag();
            sourceTag.putInt("X", source.getX());
            sourceTag.putInt("Y", source.getY());
            sourceTag.putInt("Z", source.getZ());
            tag.put("Source", sourceTag);
        }
        if (network != null) {
            CompoundTag networkTag = new CompoundTag();
            networkTag.putLong("Id", network);
            networkTag.putFloat("Stress", stress);
            networkTag.putFloat("Capacity", capacity);
            networkTag.putInt("Size", networkSize);
            networkTag.putFloat("AddedStress", lastStressApplied);
            networkTag.putFloat("AddedCapacity", lastCapacityProvided);
            tag.put("Network", networkTag);
        }
        if (overStressed) {
            tag.putBoolean("Overstressed", true);
        }
        super.write(tag, registries, clientPacket);
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        speed = tag.getFloat("Speed");
        source = null;
        if (tag.contains("Source")) {
            CompoundTag sourceTag = tag.getCompound("Source");
            source = new BlockPos(sourceTag.getInt("X"), sourceTag.getInt("Y"), sourceTag.getInt("Z"));
        }
        network = null;
        if (tag.contains("Network")) {
            CompoundTag networkTag = tag.getCompound("Network");
            network = networkTag.getLong("Id");
            stress = networkTag.getFloat("Stress");
            capacity = networkTag.getFloat("Capacity");
            networkSize = networkTag.getInt("Size");
            lastStressApplied = networkTag.getFloat("AddedStress");
            lastCapacityProvided = networkTag.getFloat("AddedCapacity");
        } else {
            stress = 0;
            capacity = 0;
            networkSize = 0;
        }
        overStressed = tag.getBoolean("Overstressed");
        if (!clientPacket) {
            rejoinSavedNetwork = network != null;
            updateSpeed = network == null;
        }
        super.read(tag, registries, clientPacket);
    }

    @Override
    public ItemStack getIcon(boolean isPlayerSneaking) {
        return IHaveGoggleInformation.super.getIcon(isPlayerSneaking);
    }
}
