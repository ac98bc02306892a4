// Stand-in for Create's main class: id, logger, the global kinetic and redstone-link handlers, and registration of Create's content.
package com.simibubi.create;

import com.simibubi.create.content.kinetics.TorquePropagator;
import com.simibubi.create.content.redstone.link.RedstoneLinkNetworkHandler;
import net.minecraft.resources.ResourceLocation;

public final class Create {
    public static final String ID = "create";

    public static final TorquePropagator TORQUE_PROPAGATOR = new TorquePropagator();
    public static final RedstoneLinkNetworkHandler REDSTONE_LINK_NETWORK_HANDLER = new RedstoneLinkNetworkHandler();

    private Create() {
    }

    public static ResourceLocation asResource(String path) {
        return ResourceLocation.fromNamespaceAndPath(ID, path);
    }

    /**
     * Registers Create's blocks, block-entity types and items (call once, before the world loads,
     * e.g. when the host registers the game content).
     */
    public static void init() {
        AllBlocks.register();
        AllBlockEntityTypes.register();
        AllItems.register();
    }
}
