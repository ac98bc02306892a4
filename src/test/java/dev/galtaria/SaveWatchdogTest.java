/*
 * Checks that a world save which blocks on the server leaves a thread dump in the world folder.
 * The server is started, and its marker file must already say it is armed. A saved-data entry
 * whose save sleeps is then marked dirty, and a full save runs before the server stops. The file
 * is read back afterwards and must hold the observed server stack, with the slow save inside chunk
 * saving, and a dump of all JVM threads.
 */
package dev.galtaria;

import static org.junit.jupiter.api.Assertions.assertTrue;

import host.GameHost;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.condition.EnabledIfSystemProperty;
import org.junit.jupiter.api.io.TempDir;

/** Takes about 17 s: runs only with -Dgaltaria.slowTests=true. */
@EnabledIfSystemProperty(named = "galtaria.slowTests", matches = "true")
class SaveWatchdogTest {
    @TempDir
    Path world;

    /** World data whose saving hangs for 17 s, as a stuck disk would. */
    static final class SlowData extends SavedData {
        @Override
        public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
            try {
                // The 17 s sleep is longer than the 15 seconds the test's name gives a stuck save,
                // so the dump is taken while this call is still inside SlowData.save.
                Thread.sleep(17_000L);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return tag;
        }
    }

    @Test
    void aSaveStuckFor15SecondsLeavesAThreadDump() throws Exception {
        MinecraftServer server = GameHost.startServer(world);
        Path file = world.resolve("galtaria-save-watchdog.txt");
        assertTrue(Files.readString(file).contains("armed"));
        // Marking the entry dirty is what makes the coming full save call SlowData.save, because
        // saved data that is not dirty is not written.
        server.overworld().getDataStorage().computeIfAbsent(new SavedData.Factory<>(SlowData::new, (t, r) -> new SlowData()), "slow").setDirty();

        server.saveEverything(false, true, true);
        GameHost.stopServer(server);

        String dump = Files.readString(file);
        // Only the first 1500 characters are printed to the test output, or the whole dump if it
        // is shorter.
        System.out.println(dump.substring(0, Math.min(dump.length(), 1500)));
        assertTrue(dump.contains("=== OBSERVED SERVER THREAD STACK ==="), dump);
        assertTrue(dump.contains("SlowData.save") && dump.contains("MinecraftServer.saveAllChunks"), dump);
        assertTrue(dump.contains("=== ALL JVM THREADS ==="));
    }
}
