/*
 * Detects long save or shutdown stalls by sampling the server thread's stack from a separate
 * daemon thread every 500 ms. Once that thread has stayed in save-related frames for 15 seconds,
 * it writes a full JVM thread dump. onServerStarted creates one Monitor per server, writes an
 * armed marker and starts polling. onServerStopped removes the Monitor, joins its thread and
 * writes a normal-stop marker unless a dump was taken. Every write truncates the same diagnostic
 * file, so it holds only the latest marker or dump, and the temp directory is used when the world
 * folder can't be written.
 */
package dev.galtaria.debug;

import dev.galtaria.GaltaRia;

import java.io.IOException;
import java.lang.management.LockInfo;
import java.lang.management.ManagementFactory;
import java.lang.management.MonitorInfo;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.IdentityHashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

/**
 * Server save watchdog for diagnosing hangs during world saving or close.
 *
 * <p>An independent monitor thread samples the server thread's stack. When the server thread stays inside
 * save/close code for 15 seconds or more, a complete Java thread dump is written to a file in the world folder
 * (or the temp directory as a fallback).</p>
 */
public final class ServerSaveWatchdog {
	private static final long POLL_INTERVAL_MILLIS = 500L;
	/**
	 * Fifteen seconds in nanoseconds, compared against differences of System.nanoTime readings.
	 */
	private static final long HANG_THRESHOLD_NANOS = 15_000_000_000L;
	private static final String FILE_NAME = "galtaria-save-watchdog.txt";
	/**
	 * Servers are keyed by identity, and every access synchronizes on the map itself.
	 */
	private static final Map<MinecraftServer, Monitor> MONITORS = new IdentityHashMap<>();

	private ServerSaveWatchdog() {
	}

	public static void onServerStarted(ServerStartedEvent event) {
		MinecraftServer server = event.getServer();
		// The thread that delivers the started event is treated as the server thread, and it is
		// the only thread the monitor samples.
		Thread serverThread = Thread.currentThread();
		Path diagnosticPath = server.getWorldPath(new LevelResource("."))
				.resolve(FILE_NAME)
				.toAbsolutePath()
				.normalize();

		Monitor monitor = new Monitor(server, serverThread, diagnosticPath);
		synchronized (MONITORS) {
			// A second start for the same server replaces its monitor, and the old one is stopped
			// and joined while the map lock is still held.
			Monitor previous = MONITORS.put(server, monitor);
			if (previous != null) {
				previous.stop();
			}
		}
		// The marker is written before the polling thread starts, so it can't overwrite a dump
		// from this monitor.
		monitor.writeArmedMarker();
		monitor.start();
		GaltaRia.LOGGER.info("Precision Engineering save watchdog armed at {}", diagnosticPath);
	}

	public static void onServerStopped(ServerStoppedEvent event) {
		Monitor monitor;
		synchronized (MONITORS) {
			monitor = MONITORS.remove(event.getServer());
		}
		if (monitor != null) {
			monitor.stop();
			// This runs after stop has joined the thread, so a dump written during the session is
			// left in the file instead of being replaced.
			monitor.writeNormalStopMarker();
		}
	}

	/**
	 * Returns true when any frame in the stack, not only the top one, belongs to a listed class
	 * and has a method name containing one of the listed words. Method names are lowercased first,
	 * so stopServer matches "stopserver".
	 */
	private static boolean isSaveOrCloseStack(StackTraceElement[] stack) {
		for (StackTraceElement frame : stack) {
			String className = frame.getClassName();
			String methodName = frame.getMethodName().toLowerCase(Locale.ROOT);
			if (className.equals("net.minecraft.server.MinecraftServer")
					&& (methodName.contains("save") || methodName.contains("stopserver"))) {
				return true;
			}
			if ((className.equals("net.minecraft.server.level.ServerLevel")
					|| className.equals("net.minecraft.server.level.ServerChunkCache")
					|| className.equals("net.minecraft.server.level.ChunkMap"))
					&& (methodName.contains("save") || methodName.contains("close"))) {
				return true;
			}
			if (className.startsWith("net.minecraft.world.level.chunk.storage.")
					&& (methodName.contains("save")
							|| methodName.contains("write")
							|| methodName.contains("sync")
							|| methodName.contains("close"))) {
				return true;
			}
			// The class is matched by substring, so any class whose name contains IOWorker counts,
			// in any package.
			if (className.contains("IOWorker")
					&& (methodName.contains("sync")
							|| methodName.contains("store")
							|| methodName.contains("close"))) {
				return true;
			}
			if (className.startsWith("dev.ryanhcode.sable.")
					&& (methodName.contains("save") || methodName.contains("close"))) {
				return true;
			}
		}
		return false;
	}

	private static String buildThreadDump(MinecraftServer server, Thread serverThread, long stalledMillis) {
		StringBuilder out = new StringBuilder(64 * 1024);
		out.append("Precision Engineering save watchdog").append('\n');
		out.append("Captured: ").append(Instant.now()).append('\n');
		out.append("Server class: ").append(server.getClass().getName()).append('\n');
		out.append("Observed server thread: ").append(serverThread.getName()).append(" state=")
				.append(serverThread.getState()).append('\n');
		out.append("Server thread remained in save/close code for approximately ").append(stalledMillis)
				.append(" ms").append('\n');
		out.append('\n');
		out.append("=== OBSERVED SERVER THREAD STACK ===").append('\n');
		appendStack(out, serverThread.getStackTrace());
		out.append('\n');

		ThreadMXBean bean = ManagementFactory.getThreadMXBean();
		// The MXBean returns null rather than an empty array when no threads are deadlocked.
		long[] deadlocked = bean.findDeadlockedThreads();
		if (deadlocked == null) {
			out.append("JVM deadlock detector: no ownable-synchronizer deadlock detected").append('\n');
		} else {
			out.append("JVM deadlock detector: detected thread ids ");
			for (int i = 0; i < deadlocked.length; i++) {
				if (i != 0) {
					out.append(", ");
				}
				out.append(deadlocked[i]);
			}
			out.append('\n');
		}
		out.append('\n');
		out.append("=== ALL JVM THREADS ===").append('\n');
		// Passing true for both flags fills in the locked monitors and synchronizers that the code
		// below prints.
		for (ThreadInfo info : bean.dumpAllThreads(true, true)) {
			if (info == null) {
				continue;
			}
			out.append('"').append(info.getThreadName()).append('"')
					.append(" id=").append(info.getThreadId())
					.append(" state=").append(info.getThreadState())
					.append('\n');

			LockInfo lock = info.getLockInfo();
			if (lock != null) {
				out.append("    waiting on ").append(lock);
				if (info.getLockOwnerName() != null) {
					out.append(" owned by \"").append(info.getLockOwnerName()).append("\" id=")
							.append(info.getLockOwnerId());
				}
				out.append('\n');
			}

			for (StackTraceElement frame : info.getStackTrace()) {
				out.append("    at ").append(frame).append('\n');
				// For each frame, every locked monitor is checked, so each lock is printed under
				// the frame that acquired it.
				for (MonitorInfo monitor : info.getLockedMonitors()) {
					if (monitor.getLockedStackFrame() != null && monitor.getLockedStackFrame().equals(frame)) {
						out.append("      - locked ").append(monitor).append('\n');
					}
				}
			}

			LockInfo[] synchronizers = info.getLockedSynchronizers();
			if (synchronizers.length > 0) {
				out.append("    Locked synchronizers:").append('\n');
				for (LockInfo synchronizer : synchronizers) {
					out.append("      - ").append(synchronizer).append('\n');
				}
			}
			out.append('\n');
		}
		return out.toString();
	}

	private static void appendStack(StringBuilder out, StackTraceElement[] stack) {
		for (StackTraceElement frame : stack) {
			out.append("    at ").append(frame).append('\n');
		}
	}

	private static final class Monitor implements Runnable {
		private final MinecraftServer server;
		private final Thread serverThread;
		private final Path diagnosticPath;
		private final Thread monitorThread;
		private volatile boolean running = true;
		/**
		 * Zero means the server thread is not in save code. It is set to the first matching
		 * sample's time when an episode begins.
		 */
		private long saveStackSinceNanos;
		/**
		 * Limits dumps to one per continuous stay in save code, while capturedAnyStallThisSession
		 * stays true for the monitor's whole life.
		 */
		private boolean dumpedCurrentEpisode;
		private boolean capturedAnyStallThisSession;

		private Monitor(MinecraftServer server, Thread serverThread, Path diagnosticPath) {
			this.server = server;
			this.serverThread = serverThread;
			this.diagnosticPath = diagnosticPath;
			this.monitorThread = new Thread(this, "Precision Engineering Save Watchdog");
			// Marked as a daemon so the watchdog can't keep the JVM alive if stop is never called.
			this.monitorThread.setDaemon(true);
		}

		private void start() {
			monitorThread.start();
		}

		private void stop() {
			// running is cleared before the interrupt so that the interrupted sleep in run sees it
			// and returns.
			running = false;
			monitorThread.interrupt();
			// Waiting for the thread means a dump it was writing is done, and its flag is seen,
			// before the stop marker checks it.
			try {
				monitorThread.join();
			} catch (InterruptedException interrupted) {
				Thread.currentThread().interrupt();
			}
		}

		private void writeArmedMarker() {
			String marker = "Precision Engineering save watchdog armed at " + Instant.now() + System.lineSeparator()
					+ "Diagnostic path: " + diagnosticPath + System.lineSeparator()
					+ "No save hang has been captured in this server session yet." + System.lineSeparator();
			write(marker);
		}

		private void writeNormalStopMarker() {
			if (capturedAnyStallThisSession) {
				return;
			}
			String marker = "Precision Engineering save watchdog: server stopped normally at " + Instant.now()
					+ System.lineSeparator()
					+ "No 15+ second save/close stall was captured." + System.lineSeparator();
			write(marker);
		}

		@Override
		public void run() {
			while (running) {
				StackTraceElement[] stack = serverThread.getStackTrace();
				long now = System.nanoTime();
				// Worked example: the first matching sample starts the clock, and with 500 ms
				// polls the dump is written on about the 31st consecutive matching sample. No
				// further dump is written until a non-matching sample resets the episode.
				if (isSaveOrCloseStack(stack)) {
					if (saveStackSinceNanos == 0L) {
						saveStackSinceNanos = now;
						dumpedCurrentEpisode = false;
					} else if (!dumpedCurrentEpisode && now - saveStackSinceNanos >= HANG_THRESHOLD_NANOS) {
						long stalledMillis = (now - saveStackSinceNanos) / 1_000_000L;
						String dump = buildThreadDump(server, serverThread, stalledMillis);
						write(dump);
						dumpedCurrentEpisode = true;
						capturedAnyStallThisSession = true;
						GaltaRia.LOGGER.error("Precision Engineering captured a >15s save stall. Diagnostic dump: {}", diagnosticPath);
						System.err.println("[Precision Engineering] Save stall dump written to " + diagnosticPath);
					}
				} else {
					saveStackSinceNanos = 0L;
					dumpedCurrentEpisode = false;
				}

				try {
					Thread.sleep(POLL_INTERVAL_MILLIS);
				} catch (InterruptedException interrupted) {
					// An interrupt that arrives while running is still true is ignored, and
					// polling continues.
					if (!running) {
						return;
					}
				}
			}
		}

		private void write(String text) {
			try {
				// Creates the world folder first, so the primary write only fails on a real I/O
				// error.
				Files.createDirectories(diagnosticPath.getParent());
				Files.writeString(
						diagnosticPath,
						text,
						StandardOpenOption.CREATE,
						StandardOpenOption.TRUNCATE_EXISTING
				);
			} catch (IOException primaryFailure) {
				// The fallback uses the same file name in java.io.tmpdir and doesn't create
				// directories. If it also fails, both stack traces go to stderr and nothing is
				// thrown to the caller.
				Path fallback = Path.of(System.getProperty("java.io.tmpdir"), FILE_NAME)
						.toAbsolutePath()
						.normalize();
				try {
					Files.writeString(fallback, text, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
					System.err.println("[Precision Engineering] Could not write watchdog file to " + diagnosticPath
							+ "; wrote fallback to " + fallback);
				} catch (IOException fallbackFailure) {
					System.err.println("[Precision Engineering] Could not write save watchdog diagnostics to "
							+ diagnosticPath + " or " + fallback);
					primaryFailure.printStackTrace(System.err);
					fallbackFailure.printStackTrace(System.err);
				}
			}
		}
	}
}
