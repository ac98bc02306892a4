/*
 * Boots the mod through the test host and checks what it registered. It counts the blocks, items,
 * block entity types and creative tabs in the mod's namespace, and checks the order of the tab's
 * items. It also checks the item and fluid capabilities on the coupler, bridge and port block
 * entities, the network payloads and the chunk-ticket controller. Last, it starts and stops a
 * server on a temporary world to check that the save watchdog's marker file follows the server's
 * lifecycle.
 */
package dev.galtaria;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.galtaria.registry.ModBlockEntities;
import dev.galtaria.registry.ModCreativeTabs;
import dev.galtaria.registry.ModItems;
import dev.galtaria.microspace.MicrospaceManager;

import host.GameHost;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartTest {
    @TempDir
    Path world;

    /**
     * Counts only registry keys whose namespace is the mod id, so entries from the game or other
     * mods never change the totals.
     */
    private static long count(net.minecraft.core.Registry<?> registry) {
        return registry.keySet().stream().filter(k -> k.getNamespace().equals(GaltaRia.MOD_ID)).count();
    }

    @Test
    void modLoadsAndRegistersEverything() throws Exception {
        GameHost.loadMods();
        assertEquals(List.of(GaltaRia.MOD_ID), GameHost.mods().stream().map(m -> m.getModId()).toList());
        assertEquals(9, count(BuiltInRegistries.BLOCK));
        assertEquals(8, count(BuiltInRegistries.ITEM));
        assertEquals(8, count(BuiltInRegistries.BLOCK_ENTITY_TYPE));
        assertEquals(1, count(BuiltInRegistries.CREATIVE_MODE_TAB));

        List<Item> shown = new ArrayList<>();
        CreativeModeTab tab = ModCreativeTabs.MAIN.get();
        // The contents are built before they are read, with null display parameters, so this
        // passes only while the tab's item list can be built without them.
        tab.buildContents(null);
        tab.getDisplayItems().forEach((ItemStack stack) -> shown.add(stack.getItem()));
        // List equality checks order as well as membership, so reordering the tab's entries fails
        // this assertion as surely as dropping one.
        assertEquals(List.of(ModItems.PRECISION_SPACE_ITEM.get(), ModItems.ENGINEERING_TOOL.get(), ModItems.ENGINEERS_CALIPER.get(),
                ModItems.PRECISION_KINETIC_COUPLER_ITEM.get(), ModItems.PRECISION_ITEM_COUPLER_ITEM.get(),
                ModItems.PRECISION_FLUID_COUPLER_ITEM.get(), ModItems.PRECISION_REDSTONE_PORT_ITEM.get(),
                ModItems.UNIVERSAL_PRECISION_PORT_ITEM.get()), shown);

        var caps = GameHost.capabilities();
        // Each capability is checked against one block entity type. The universal port must expose
        // both the item and the fluid handler.
        assertTrue(caps.isBlockEntityRegistered(Capabilities.ItemHandler.BLOCK, ModBlockEntities.PRECISION_ITEM_COUPLER.get()));
        assertTrue(caps.isBlockEntityRegistered(Capabilities.FluidHandler.BLOCK, ModBlockEntities.PRECISION_FLUID_COUPLER.get()));
        assertTrue(caps.isBlockEntityRegistered(Capabilities.FluidHandler.BLOCK, ModBlockEntities.MICRO_FLUID_BRIDGE.get()));
        assertTrue(caps.isBlockEntityRegistered(Capabilities.ItemHandler.BLOCK, ModBlockEntities.UNIVERSAL_PRECISION_PORT.get()));
        assertTrue(caps.isBlockEntityRegistered(Capabilities.FluidHandler.BLOCK, ModBlockEntities.UNIVERSAL_PRECISION_PORT.get()));
        // Payload registrations are filtered by the namespace of their type id, the same filter
        // the registry counts use.
        assertEquals(3, NetworkRegistry.getAll().stream().filter(r -> r.type().id().getNamespace().equals(GaltaRia.MOD_ID)).count());
        // The ticket controllers must be exactly the mod's one, so a second registered controller
        // also fails here.
        assertEquals(List.of(MicrospaceManager.CHUNK_TICKETS), GameHost.tickets().getControllers());

        // The game-bus listeners hear the server's lifecycle: the save watchdog arms and stops.
        MinecraftServer server = GameHost.startServer(world);
        Path marker = world.resolve("galtaria-save-watchdog.txt");
        assertTrue(Files.readString(marker).contains("armed"));
        GameHost.stopServer(server);
        // After the stop, the marker must no longer contain the sentence saying no hang has been
        // captured, so stopping changes the file's text.
        assertTrue(!Files.readString(marker).contains("No save hang has been captured in this server session yet."));
    }
}
