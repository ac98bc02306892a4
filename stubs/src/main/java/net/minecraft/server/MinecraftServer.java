// Stand-in for Minecraft's MinecraftServer: one overworld ServerLevel in a world folder, a task queue and a tick count; the host drives start, ticks and stop.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;

import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.storage.LevelResource;

public class MinecraftServer implements Executor {
    private final Path worldFolder;
    private final RegistryAccess.Frozen registryAccess;
    private final Thread serverThread;
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final ServerLevel overworld;
    private int tickCount;
    private volatile boolean stopped;

    /**
     * Opens (or creates) the world in the folder, loading what an earlier server saved there. The
     * constructing thread is the server thread.
     */
    public MinecraftServer(Path worldFolder) {
        this.worldFolder = worldFolder;
        this.registryAccess = RegistryAccess.fromRegistryOfRegistries(BuiltInRegistries.REGISTRY);
        this.serverThread = Thread.currentThread();
        this.overworld = new ServerLevel(this, worldFolder);
    }

    public RegistryAccess.Frozen registryAccess() {
        return registryAccess;
    }

    public ServerLevel overworld() {
        return overworld;
    }

    public Iterable<ServerLevel> getAllLevels() {
        return List.of(overworld);
    }

    public Path getWorldPath(LevelResource resource) {
        return worldFolder.resolve(resource.getId());
    }

    public boolean isSameThread() {
        return Thread.currentThread() == serverThread;
    }

    /** Runs the task now on the server thread, otherwise queues it for the start of the next tick. */
    @Override
    public void execute(Runnable task) {
        if (isSameThread() && !stopped) {
            task.run();
        } else {
            tasks.add(task);
        }
    }

    public void runAllTasks() {
        Runnable task;
        while ((task = tasks.poll()) != null) {
            task.run();
        }
    }

    /** One server tick: queued tasks, then the tick count, then every level's tick. */
    public void tickServer(BooleanSupplier hasTimeLeft) {
        runAllTasks();
        tickCount++;
        for (ServerLevel level : getAllLevels()) {
            level.tick(hasTimeLeft);
        }
    }

    public void tickServer() {
        tickServer(() -> true);
    }

    public int getTickCount() {
        return tickCount;
    }

    public boolean isStopped() {
        return stopped;
    }

    /** Writes every level (blocks, block entities, saved data) to the world folder. */
    public boolean saveAllChunks(boolean suppressLogs, boolean flush, boolean force) {
        for (ServerLevel level : getAllLevels()) {
            level.save(flush);
        }
        return true;
    }

    public boolean saveEverything(boolean suppressLogs, boolean flush, boolean force) {
        return saveAllChunks(suppressLogs, flush, force);
    }

    /** Saves the world, then closes every level (block entities hear onChunkUnloaded) and stops. */
    public void stopServer() {
        runAllTasks();
        saveAllChunks(false, true, false);
        for (ServerLevel level : getAllLevels()) {
            level.close();
        }
        stopped = true;
    }
}
