// Stand-in for NeoForge's NeoForge class: holds the game event bus (NeoForge.EVENT_BUS).
package net.neoforged.neoforge.common;

import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;

public final class NeoForge {
    /** The game event bus: server lifecycle, ticks, interaction, level and entity events. */
    public static final IEventBus EVENT_BUS = BusBuilder.builder().build();

    private NeoForge() {
    }
}
