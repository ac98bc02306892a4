// Stand-in for Create's TorquePropagator: the kinetic networks of each level, by network id.
package com.simibubi.create.content.kinetics;

import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import net.minecraft.world.level.Level;

public class TorquePropagator {
    /**
     * A level's networks go only when the level is garbage-collected here; Create's propagator
     * drops them on level unload.
     */
    private final Map<Level, Map<Long, KineticNetwork>> networks = new WeakHashMap<>();

    public KineticNetwork getOrCreateNetworkFor(KineticBlockEntity be) {
        if (be.network == null || be.getLevel() == null) {
            return null;
        }
        return getOrCreate(be.getLevel(), be.network);
    }

    public KineticNetwork getOrCreate(Level level, Long id) {
        return networks.computeIfAbsent(level, l -> new HashMap<>()).computeIfAbsent(id, i -> new KineticNetwork(i, level));
    }

    public KineticNetwork get(Level level, Long id) {
        Map<Long, KineticNetwork> byId = networks.get(level);
        return byId == null || id == null ? null : byId.get(id);
    }

    public void removeNetwork(Level level, Long id) {
        Map<Long, KineticNetwork> byId = networks.get(level);
        if (byId != null) {
            byId.remove(id);
        }
    }
}
