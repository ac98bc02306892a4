// Stand-in for NeoForge's TicketSet: the chunks (as packed chunk positions) one owner forces, non-ticking and ticking.
package net.neoforged.neoforge.common.world.chunk;

import it.unimi.dsi.fastutil.longs.LongSet;

public record TicketSet(LongSet nonTicking, LongSet ticking) {
    public boolean isEmpty() {
        return nonTicking.isEmpty() && ticking.isEmpty();
    }
}
