/*
 * Entry point of the mod, constructed by NeoForge with the mod event bus and its container. The
 * constructor hands the block, item, block entity and creative tab registries to the mod bus and
 * registers the server config. It then attaches listeners in two groups: mod-bus listeners for
 * capabilities, networking and the micro-space chunk ticket controller, and game-bus listeners for
 * interaction, containment, server lifecycle and ticks. registerCapabilities later routes item and
 * fluid capability lookups on each coupler, bridge and port block entity to that block entity's
 * own per-side handler getter.
 */
package dev.galtaria;

import com.mojang.logging.LogUtils;

import dev.galtaria.blockentity.MicroFluidBridgeBlockEntity;
import dev.galtaria.blockentity.PrecisionFluidCouplerBlockEntity;
import dev.galtaria.blockentity.PrecisionItemCouplerBlockEntity;
import dev.galtaria.blockentity.UniversalPrecisionPortBlockEntity;
import dev.galtaria.config.GaltaRiaServerConfig;
import dev.galtaria.debug.ServerSaveWatchdog;
import dev.galtaria.interaction.MicroInteractionEvents;
import dev.galtaria.kinetics.NativeMicroSourceScaling;
import dev.galtaria.microspace.MicrospaceContainmentEvents;
import dev.galtaria.microspace.MicrospaceManager;
import dev.galtaria.network.ModNetworking;
import dev.galtaria.registry.ModBlockEntities;
import dev.galtaria.registry.ModBlocks;
import dev.galtaria.registry.ModCreativeTabs;
import dev.galtaria.registry.ModItems;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.slf4j.Logger;

@Mod(GaltaRia.MOD_ID)
public final class GaltaRia {

    public static final String MOD_ID = "galtaria";

    /**
     * The size scale factor for micro components relative to the macro space.
     */
    public static final int MICRO_SCALE = 7;

    public static final Logger LOGGER = LogUtils.getLogger();

    /**
     * All wiring happens here because the registries and listeners must be attached before the
     * loader fires the events they wait for.
     */
    public GaltaRia(final IEventBus modBus, final ModContainer container) {
        // These calls only attach registers to the bus; the registered objects become available
        // later, once the bus fires its registry events.
        ModBlocks.register(modBus);
        ModItems.register(modBus);
        ModBlockEntities.register(modBus);
        ModCreativeTabs.register(modBus);

        // Register the server config.
        container.registerConfig(ModConfig.Type.SERVER, GaltaRiaServerConfig.SPEC);

        // --- Mod-bus listeners (lifecycle / registry events) ---
        modBus.addListener(this::registerCapabilities);
        // Attached to the mod bus rather than the game bus, so ModNetworking.register runs during
        // mod loading.
        modBus.addListener(ModNetworking::register);

        // --- Forge (NeoForge) event-bus listeners ---

        // Right-clicks on blocks for micro-interaction.
        NeoForge.EVENT_BUS.addListener(MicroInteractionEvents::onRightClickBlock);

        // Micro-space containment: explosions and joining entities.
        NeoForge.EVENT_BUS.addListener(MicrospaceContainmentEvents::onExplosionDetonate);
        NeoForge.EVENT_BUS.addListener(MicrospaceContainmentEvents::onEntityJoin);

        // Micro-space lifecycle when the server stops.
        NeoForge.EVENT_BUS.addListener(MicrospaceManager::onServerStopping);
        // Micro-space shutdown is split over two events, one while the server is stopping and one
        // after it has stopped.
        NeoForge.EVENT_BUS.addListener(MicrospaceManager::onServerStopped);

        // Per-tick micro-space work after the server tick.
        NeoForge.EVENT_BUS.addListener(MicrospaceManager::onServerTickPost);

        // Runs each time a server finishes starting, alongside the watchdog hook below.
        NeoForge.EVENT_BUS.addListener(NativeMicroSourceScaling::onServerStarted);

        // Save watchdog lifecycle hooks.
        NeoForge.EVENT_BUS.addListener(ServerSaveWatchdog::onServerStarted);
        NeoForge.EVENT_BUS.addListener(ServerSaveWatchdog::onServerStopped);

        // Register the micro-space chunk ticket controller.
        modBus.addListener(MicrospaceManager::registerTicketController);
    }

    // -------------------------------------------------------------------------
    // Capability registration
    // -------------------------------------------------------------------------

    private void registerCapabilities(final RegisterCapabilitiesEvent event) {
        // The block entity types are resolved with get() inside this listener rather than in the
        // constructor, because their registry holders are filled only after registration has run.
        // Each lambda takes the side being queried and leaves the per-side choice of handler to
        // the block entity.
        event.registerBlockEntity(
                Capabilities.ItemHandler.BLOCK,
                ModBlockEntities.PRECISION_ITEM_COUPLER.get(),
                (PrecisionItemCouplerBlockEntity be, net.minecraft.core.Direction side) -> be.getItemHandler(side)
        );
        event.registerBlockEntity(
                Capabilities.FluidHandler.BLOCK,
                ModBlockEntities.PRECISION_FLUID_COUPLER.get(),
                (PrecisionFluidCouplerBlockEntity be, net.minecraft.core.Direction side) -> be.getFluidHandler(side)
        );
        event.registerBlockEntity(
                Capabilities.FluidHandler.BLOCK,
                ModBlockEntities.MICRO_FLUID_BRIDGE.get(),
                (MicroFluidBridgeBlockEntity be, net.minecraft.core.Direction side) -> be.getFluidHandler(side)
        );
        // Universal Precision Port exposes both item and fluid handlers.
        event.registerBlockEntity(
                Capabilities.ItemHandler.BLOCK,
                ModBlockEntities.UNIVERSAL_PRECISION_PORT.get(),
                (UniversalPrecisionPortBlockEntity be, net.minecraft.core.Direction side) -> be.getItemHandler(side)
        );
        // The same block entity type is registered a second time under the fluid capability, so a
        // single port answers both item and fluid lookups, each through its own getter.
        event.registerBlockEntity(
                Capabilities.FluidHandler.BLOCK,
                ModBlockEntities.UNIVERSAL_PRECISION_PORT.get(),
                (UniversalPrecisionPortBlockEntity be, net.minecraft.core.Direction side) -> be.getFluidHandler(side)
        );
    }
}
