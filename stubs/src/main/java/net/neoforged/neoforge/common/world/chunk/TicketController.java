// Stand-in for NeoForge's TicketController: records the chunks a mod forces, per level and owner (the stand-in keeps every chunk loaded).
package net.neoforged.neoforge.common.world.chunk;

import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import it.unimi.dsi.fastutil.longs.LongLinkedOpenHashSet;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;

import org.jetbrains.annotations.Nullable;

public final class TicketController {
    private final ResourceLocation id;
    private final Map<ServerLevel, Map<UUID, TicketSet>> tickets = new IdentityHashMap<>();

    public TicketController(ResourceLocation id, @Nullable LoadingValidationCallback callback) {
        this.id = id;
    }

    public ResourceLocation id() {
        return id;
    }

    /**
     * Adds ({@code add}) or removes a ticket of {@code owner} for the chunk; returns whether the
     * ticket set changed.
     */
    public synchronized boolean forceChunk(ServerLevel level, UUID owner, int chunkX, int chunkZ, boolean add, boolean ticking) {
        long chunk = pack(chunkX, chunkZ);
        Map<UUID, TicketSet> byOwner = tickets.computeIfAbsent(level, l -> new LinkedHashMap<>());
        if (add) {
            TicketSet set = byOwner.computeIfAbsent(owner, o -> new TicketSet(new LongLinkedOpenHashSet(), new LongLinkedOpenHashSet()));
            return (ticking ? set.ticking() : set.nonTicking()).add(chunk);
        }
        TicketSet set = byOwner.get(owner);
        if (set == null) {
            return false;
        }
        boolean removed = (ticking ? set.ticking() : set.nonTicking()).remove(chunk);
        if (set.isEmpty()) {
            byOwner.remove(owner);
        }
        if (byOwner.isEmpty()) {
            tickets.remove(level);
        }
        return removed;
    }

    /** Test/host view: a copy of the tickets per owner in {@code level}. */
    public synchronized Map<UUID, TicketSet> getTickets(ServerLevel level) {
        Map<UUID, TicketSet> copy = new LinkedHashMap<>();
        Map<UUID, TicketSet> byOwner = tickets.get(level);
        if (byOwner != null) {
            byOwner.forEach((owner, set) -> copy.put(owner, copyOf(set)));
        }
        return copy;
    }

    /** A chunk position packed like ChunkPos#toLong: x in the low 32 bits, z in the high 32 bits. */
    public static long pack(int chunkX, int chunkZ) {
        return (chunkX & 0xFFFFFFFFL) | ((chunkZ & 0xFFFFFFFFL) << 32);
    }

    private static TicketSet copyOf(TicketSet set) {
        return new TicketSet(new LongLinkedOpenHashSet(set.nonTicking()), new LongLinkedOpenHashSet(set.ticking()));
    }

    @Override
    public String toString() {
        return "TicketController{" + id + "}";
    }
}
