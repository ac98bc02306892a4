// Stand-in for Create's KineticNetwork: the sources and members of one rotating network, with its capacity and stress.
package com.simibubi.create.content.kinetics;

import com.simibubi.create.Create;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.world.level.Level;

public class KineticNetwork {
    public Long id;
    public boolean initialized;
    /** Generating members -> capacity they add per unit of generated speed. */
    public Map<KineticBlockEntity, Float> sources = new LinkedHashMap<>();
    /** All members -> stress they apply per unit of speed. */
    public Map<KineticBlockEntity, Float> members = new LinkedHashMap<>();

    private Level level;
    private float currentCapacity;
    private float currentStress;
    /** Saved totals of members that have not rejoined yet after loading. */
    private float unloadedCapacity;
    private float unloadedStress;
    private int unloadedMembers;

    public KineticNetwork(Long id, Level level) {
        this.id = id;
        this.level = level;
    }

    /** Takes the totals a loading member saved, for the members that are not back yet. */
    public void initFromTE(float maxStress, float currentStress, int members) {
        unloadedCapacity = maxStress;
        unloadedStress = currentStress;
        unloadedMembers = members;
        initialized = true;
    }

    /** A loading member rejoins: its saved share is taken out of the unloaded totals. */
    public void addSilently(KineticBlockEntity be, float lastCapacity, float lastStress) {
        if (members.containsKey(be)) {
            return;
        }
        if (be.isSource()) {
            unloadedCapacity -= lastCapacity * Math.abs(be.getGeneratedSpeed());
            float addedCapacity = be.calculateAddedStressCapacity();
            sources.put(be, addedCapacity);
        }
        unloadedStress -= lastStress * Math.abs(be.getTheoreticalSpeed());
        float stressApplied = be.calculateStressApplied();
        members.put(be, stressApplied);
        unloadedMembers--;
        if (unloadedMembers <= 0) {
            unloadedMembers = 0;
            unloadedCapacity = 0;
            unloadedStress = 0;
        }
        unloadedCapacity = Math.max(0, unloadedCapacity);
        unloadedStress = Math.max(0, unloadedStress);
    }

    public void add(KineticBlockEntity be) {
        if (members.containsKey(be)) {
            return;
        }
        if (be.isSource()) {
            sources.put(be, be.calculateAddedStressCapacity());
        }
        members.put(be, be.calculateStressApplied());
        be.setNetwork(id);
        initialized = true;
    }

    /** Takes a member out without recomputing the totals. */
    public void removeSilently(KineticBlockEntity be) {
        sources.remove(be);
        members.remove(be);
    }

    public void remove(KineticBlockEntity be) {
        if (!members.containsKey(be) && !sources.containsKey(be)) {
            return;
        }
        removeSilently(be);
        be.updateFromNetwork(0, 0, 0);
        if (members.isEmpty()) {
            Create.TORQUE_PROPAGATOR.removeNetwork(level, id);
            return;
        }
        updateNetwork();
    }

    /** Forgets all members and any saved totals (before the network is rebuilt). */
    public void clear() {
        sources.clear();
        members.clear();
        unloadedCapacity = 0;
        unloadedStress = 0;
        unloadedMembers = 0;
    }

    public boolean isEmpty() {
        return members.isEmpty() && unloadedMembers == 0;
    }

    public void updateCapacityFor(KineticBlockEntity be, float capacity) {
        sources.put(be, capacity);
        updateNetwork();
    }

    public void updateStressFor(KineticBlockEntity be, float stress) {
        members.put(be, stress);
        updateNetwork();
    }

    /** Recomputes capacity and stress and hands them to every member. */
    public void updateNetwork() {
        currentCapacity = calculateCapacity();
        currentStress = calculateStress();
        int size = getSize();
        for (KineticBlockEntity be : new ArrayList<>(members.keySet())) {
            be.updateFromNetwork(currentCapacity, currentStress, size);
        }
    }

    /** Actual capacity (su) one source adds: its capacity per speed times its generated speed. */
    public float getActualCapacityOf(KineticBlockEntity be) {
        Float base = sources.get(be);
        return base == null ? 0 : base * Math.abs(be.getGeneratedSpeed());
    }

    /** Actual stress (su) one member applies: its stress per speed times its speed. */
    public float getActualStressOf(KineticBlockEntity be) {
        Float base = members.get(be);
        return base == null ? 0 : base * Math.abs(be.getTheoreticalSpeed());
    }

    public float calculateCapacity() {
        float total = 0;
        for (KineticBlockEntity be : new ArrayList<>(sources.keySet())) {
            total += getActualCapacityOf(be);
        }
        return total + unloadedCapacity;
    }

    public float calculateStress() {
        float total = 0;
        for (KineticBlockEntity be : new ArrayList<>(members.keySet())) {
            total += getActualStressOf(be);
        }
        return total + unloadedStress;
    }

    public float getCurrentCapacity() {
        return currentCapacity;
    }

    public float getCurrentStress() {
        return currentStress;
    }

    public int getSize() {
        return unloadedMembers + members.size();
    }
}
