// Stand-in for NeoForge's RegisterTicketControllersEvent: mod-bus event where mods register their chunk ticket controllers.
package net.neoforged.neoforge.common.world.chunk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.neoforged.bus.api.Event;

public class RegisterTicketControllersEvent extends Event {
    private final List<TicketController> controllers = new ArrayList<>();

    public RegisterTicketControllersEvent() {
    }

    public void register(TicketController controller) {
        for (TicketController existing : controllers) {
            if (existing.id().equals(controller.id())) {
                throw new IllegalArgumentException("Ticket controller " + controller.id() + " is already registered");
            }
        }
        controllers.add(controller);
    }

    /** Host view: the controllers registered during this event. */
    public List<TicketController> getControllers() {
        return Collections.unmodifiableList(controllers);
    }
}
