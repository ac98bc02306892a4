// Stand-in for Create's RedstoneLinkNetworkHandler: links with the same frequency pair form a network; listeners get the strongest signal sent within range.
package com.simibubi.create.content.redstone.link;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.WeakHashMap;
import net.createmod.catnip.data.Couple;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.LevelAccessor;

public class RedstoneLinkNetworkHandler {
    /** Links further apart than this (in blocks) do not reach each other. */
    public static final int RANGE = 128;

    private final Map<LevelAccessor, Map<Couple<Frequency>, Set<IRedstoneLinkable>>> connections = new WeakHashMap<>();

    public static final class Frequency {
        public static final Frequency EMPTY = new Frequency(ItemStack.EMPTY);

        private final ItemStack stack;
        private final Item item;

        private Frequency(ItemStack stack) {
            this.stack = stack;
            this.item = stack.isEmpty() ? null : stack.getItem();
        }

        public static Frequency of(ItemStack stack) {
            if (stack == null || stack.isEmpty()) {
                return EMPTY;
            }
            ItemStack copy = stack.copy();
            copy.setCount(1);
            return new Frequency(copy);
        }

        public ItemStack getStack() {
            return stack;
        }

        @Override
        public boolean equals(Object o) {
            // Equality looks only at the item; Create also tells dyed frequency items apart by
            // their colour.
            return o instanceof Frequency other && Objects.equals(item, other.item);
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(item);
        }

        @Override
        public String toString() {
            return "Frequency(" + item + ")";
        }
    }

    public Map<Couple<Frequency>, Set<IRedstoneLinkable>> networksIn(LevelAccessor level) {
        return connections.computeIfAbsent(level, l -> new HashMap<>());
    }

    public Set<IRedstoneLinkable> getNetworkOf(LevelAccessor level, IRedstoneLinkable actor) {
        return networksIn(level).computeIfAbsent(actor.getNetworkKey(), k -> new LinkedHashSet<>());
    }

    public void addToNetwork(LevelAccessor level, IRedstoneLinkable actor) {
        getNetworkOf(level, actor).add(actor);
        updateNetworkOf(level, actor);
    }

    public void removeFromNetwork(LevelAccessor level, IRedstoneLinkable actor) {
        Map<Couple<Frequency>, Set<IRedstoneLinkable>> networks = networksIn(level);
        Set<IRedstoneLinkable> network = networks.get(actor.getNetworkKey());
        if (network == null) {
            return;
        }
        network.remove(actor);
        if (network.isEmpty()) {
            networks.remove(actor.getNetworkKey());
            return;
        }
        update(network);
    }

    /** Recomputes what every listener of the actor's network receives. */
    public void updateNetworkOf(LevelAccessor level, IRedstoneLinkable actor) {
        update(getNetworkOf(level, actor));
    }

    private static void update(Set<IRedstoneLinkable> network) {
        network.removeIf(member -> !member.isAlive());
        for (IRedstoneLinkable listener : new ArrayList<>(network)) {
            if (!listener.isListening()) {
                continue;
            }
            int power = 0;
            for (IRedstoneLinkable other : network) {
                if (other == listener || other.isListening() || !withinRange(listener, other)) {
                    continue;
                }
                power = Math.max(power, other.getTransmittedStrength());
            }
            listener.setReceivedStrength(power);
        }
    }

    public static boolean withinRange(IRedstoneLinkable from, IRedstoneLinkable to) {
        if (from == to) {
            return true;
        }
        BlockPos a = from.getLocation();
        BlockPos b = to.getLocation();
        if (a == null || b == null) {
            return false;
        }
        long dx = a.getX() - b.getX();
        long dy = a.getY() - b.getY();
        long dz = a.getZ() - b.getZ();
        // The range is fixed by RANGE here, whereas Create reads the link range from its server
        // config.
        return dx * dx + dy * dy + dz * dz < (long) RANGE * RANGE;
    }
}
