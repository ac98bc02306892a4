// Stand-in for NeoForge's TicketHelper: the view of one controller's tickets in a level, given to its validation callback.
package net.neoforged.neoforge.common.world.chunk;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public final class TicketHelper {
    private final TicketController controller;
    private final Map<UUID, TicketSet> tickets;

    TicketHelper(TicketController controller, Map<UUID, TicketSet> tickets) {
        this.controller = controller;
        this.tickets = tickets;
    }

    public TicketController getController() {
        return controller;
    }

    /** A snapshot of the tickets per owner id (safe to iterate while removing). */
    public Map<UUID, TicketSet> getEntityTickets() {
        return new LinkedHashMap<>(tickets);
    }

    /** Drops every ticket owned by {@code owner}. */
    public void removeAllTickets(UUID owner) {
        tickets.remove(owner);
    }

    /** Drops one ticket of {@code owner}. */
    public void removeTicket(UUID owner, long chunk, boolean ticking) {
        TicketSet set = tickets.get(owner);
        if (set != null) {
            (ticking ? set.ticking() : set.nonTicking()).remove(chunk);
            if (set.isEmpty()) {
                tickets.remove(owner);
            }
        }
    }
}
