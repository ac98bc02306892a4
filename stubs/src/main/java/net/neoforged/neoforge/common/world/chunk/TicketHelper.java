// Stand-in for NeoForge's TicketHelper: the view of one controller's tickets in a level, given to its validation callback.
package net.neoforged.neoforge.common.world.chunk;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public final class TicketHelper {
    private final Map<UUID, TicketSet> tickets = new LinkedHashMap<>();

    /** A snapshot of the tickets per owner id (safe to iterate while removing). */
    public Map<UUID, TicketSet> getEntityTickets() {
        return new LinkedHashMap<>(tickets);
    }

    /** Drops every ticket owned by {@code owner}. */
    public void removeAllTickets(UUID owner) {
        tickets.remove(owner);
    }
}
