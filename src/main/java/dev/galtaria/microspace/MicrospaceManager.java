/*
 * Runs the server-side backend of each precision space: a 7x7x7 block region in the same
 * ServerLevel, with a one-block shell of barriers and bridge blocks around it and a barrier marker
 * two blocks west of its base. A host block entity calls ensure or ensureWithoutSync to get its
 * RuntimeMicrospace; this registers the runtime by id and by chunk, takes a chunk ticket and, when
 * the marker is missing, rebuilds the backend from the host's snapshot. Player actions and the
 * kinetic, item, fluid and redstone bridge calls then work on backend positions and copy the
 * results back into the host through syncAllFromBackend. The static registries are shared and
 * guarded by the RUNTIMES lock, and kinetic capacity refreshes are queued and run after the server
 * tick. On shutdown the server is first marked as stopping, so no new tickets are taken, and then
 * every ticket is released.
 */
package dev.galtaria.microspace;

import com.simibubi.create.Create;
import com.simibubi.create.content.fluids.FluidTransportBehaviour;
import com.simibubi.create.content.kinetics.KineticNetwork;
import com.simibubi.create.content.kinetics.base.IRotate;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import com.simibubi.create.content.kinetics.base.RotatedPillarKineticBlock;
import com.simibubi.create.content.kinetics.motor.CreativeMotorBlockEntity;
import com.simibubi.create.content.redstone.link.IRedstoneLinkable;
import com.simibubi.create.content.redstone.link.LinkBehaviour;
import com.simibubi.create.content.redstone.link.RedstoneLinkBlockEntity;
import com.simibubi.create.content.redstone.link.RedstoneLinkNetworkHandler;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import dev.galtaria.GaltaRia;
import dev.galtaria.block.MicroFluidBridgeBlock;
import dev.galtaria.block.MicroRedstoneBridgeBlock;
import dev.galtaria.blockentity.MicroFluidBridgeBlockEntity;
import dev.galtaria.blockentity.MicroKineticBridgeBlockEntity;
import dev.galtaria.blockentity.PrecisionSpaceBlockEntity;
import dev.galtaria.interaction.MicroPos;
import dev.galtaria.kinetics.NativeMicroSourceScaling;
import dev.galtaria.kinetics.NativeMicroSourceScalingMath;
import dev.galtaria.kinetics.NativeMicroSourceScalingMath.CapacityBreakdown;
import dev.galtaria.kinetics.NativeMicroSourceScalingMath.SourceKind;
import dev.galtaria.network.MicrospaceDeltaPayload;
import dev.galtaria.registry.ModBlocks;
import dev.galtaria.registry.ModItems;
import dev.ryanhcode.sable.api.SubLevelAssemblyHelper;
import dev.ryanhcode.sable.companion.SableCompanion;
import dev.ryanhcode.sable.companion.SubLevelAccess;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import net.createmod.catnip.data.Couple;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.Clearable;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.RandomizableContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.HopperMenu;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BarrelBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.entity.HopperBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.common.world.chunk.RegisterTicketControllersEvent;
import net.neoforged.neoforge.common.world.chunk.TicketController;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.items.IItemHandler;

import org.jetbrains.annotations.Nullable;

public final class MicrospaceManager {

	/**
	 * Cached because Direction.values() returns a new array on each call; the ordinal of each
	 * entry is used as the face index into every per-face array below.
	 */
	private static final Direction[] DIRECTIONS = Direction.values();
	/**
	 * Upper bound on how many clean block entities one syncBlockEntitiesFromBackend call
	 * serializes; dirty cells are synced in addition and are not counted against it.
	 */
	private static final int BLOCK_ENTITY_SNAPSHOT_BUDGET = 64;
	/**
	 * The 49 face cells, as pair = a * 7 + b, ordered from the face centre outwards. This must be
	 * initialized before the next field, because createBoundarySearchIndices reads it during
	 * static initialization.
	 */
	private static final int[] BOUNDARY_SEARCH_ORDER = createBoundarySearchOrder();
	/**
	 * For each face, indexed by Direction ordinal, the micro cell indices of that boundary face in
	 * centre-out order; every boundary search walks these arrays so the centre cell wins ties.
	 */
	private static final int[][] BOUNDARY_SEARCH_INDICES = createBoundarySearchIndices();
	/**
	 * Runtimes per level and microspace id. The map object is also the lock for this map,
	 * RUNTIMES_BY_CHUNK and PENDING_KINETIC_CAPACITY_REFRESH, so all three change together.
	 */
	private static final Map<ServerLevel, Map<UUID, RuntimeMicrospace>> RUNTIMES = new IdentityHashMap<>();
	/**
	 * Runtimes grouped by backend chunk, used to map a world position back to the runtime whose
	 * envelope holds it.
	 */
	private static final Map<ServerLevel, Map<Long, ChunkRuntimeBucket>> RUNTIMES_BY_CHUNK = new IdentityHashMap<>();
	/**
	 * Identity sets of runtimes waiting for a kinetic network recalculation, drained by
	 * onServerTickPost once each runtime's not-before time is reached.
	 */
	private static final Map<ServerLevel, Set<RuntimeMicrospace>> PENDING_KINETIC_CAPACITY_REFRESH = new IdentityHashMap<>();
	/**
	 * Servers between the stopping and stopped events; it has its own lock so the check in ensure
	 * does not contend with the registry lock.
	 */
	private static final Set<MinecraftServer> STOPPING_SERVERS = Collections.newSetFromMap(new IdentityHashMap<>());

	/**
	 * Chunk ticket controller for backend chunks. When saved tickets are validated, the callback
	 * drops every UUID-owned one it is handed, so tickets from an earlier run do not keep backend
	 * chunks loaded; live runtimes take fresh ones through forceLoad.
	 */
	public static final TicketController CHUNK_TICKETS = new TicketController(
			ResourceLocation.fromNamespaceAndPath("galtaria", "microspace"),
			(level, helper) -> helper.getEntityTickets().keySet().forEach(helper::removeAllTickets)
	);

	private MicrospaceManager() {
	}

	/**
	 * The controller has to be registered through this event before CHUNK_TICKETS.forceChunk can
	 * be used.
	 */
	public static void registerTicketController(RegisterTicketControllersEvent event) {
		event.register(CHUNK_TICKETS);
	}

	/**
	 * The server is added to STOPPING_SERVERS before anything is released, so a host that calls
	 * ensure during cleanup gets null instead of a new ticket that nothing would release.
	 */
	public static void onServerStopping(ServerStoppingEvent event) {
		MinecraftServer server = event.getServer();
		synchronized (STOPPING_SERVERS) {
			STOPPING_SERVERS.add(server);
		}

		long started = System.nanoTime();
		int released = releaseAllForceLoadTickets(server);
		long elapsedMillis = (System.nanoTime() - started) / 1_000_000L;
		GaltaRia.LOGGER.info(
				"Precision Engineering shutdown cleanup released {} backend chunk ticket(s) in {} ms",
				released,
				elapsedMillis
		);
	}

	/**
	 * Returns how many tickets were actually removed. A ticket shared by a chunk bucket counts
	 * once, when its last runtime lets go of it.
	 */
	private static int releaseAllForceLoadTickets(MinecraftServer server) {
		List<LevelRuntimeSnapshot> snapshots = new ArrayList<>();
		synchronized (RUNTIMES) {
			// Detach this server's runtimes from the registries; their tickets are released
			// after the lock is dropped.
			for (Map.Entry<ServerLevel, Map<UUID, RuntimeMicrospace>> levelEntry : RUNTIMES.entrySet()) {
				ServerLevel level = levelEntry.getKey();
				if (level.getServer() != server) {
					continue;
				}
				// The runtimes are copied so the release loop below can still reach them after the
				// registries have dropped them.
				snapshots.add(new LevelRuntimeSnapshot(level, List.copyOf(levelEntry.getValue().values())));
			}
			for (LevelRuntimeSnapshot snapshot : snapshots) {
				RUNTIMES.remove(snapshot.level());
				RUNTIMES_BY_CHUNK.remove(snapshot.level());
				PENDING_KINETIC_CAPACITY_REFRESH.remove(snapshot.level());
			}
		}

		int released = 0;
		for (LevelRuntimeSnapshot snapshot : snapshots) {
			for (RuntimeMicrospace runtime : snapshot.runtimes()) {
				// Clearing activeHost makes isRuntimeRegistered and
				// isActiveManagedBackendInteriorPosition treat the runtime as gone while its
				// ticket is being released.
				runtime.activeHost = null;
				if (releaseForceLoad(snapshot.level(), runtime)) {
					released++;
				}
			}
		}
		return released;
	}

	private record LevelRuntimeSnapshot(ServerLevel level, List<RuntimeMicrospace> runtimes) {
	}

	/**
	 * Removing the server here keeps the identity set from holding a reference to it after the
	 * stop.
	 */
	public static void onServerStopped(ServerStoppedEvent event) {
		MinecraftServer server = event.getServer();
		synchronized (STOPPING_SERVERS) {
			STOPPING_SERVERS.remove(server);
		}
	}

	/**
	 * Runs due kinetic refreshes for this event's server only. Tasks are picked under the registry
	 * lock, and the recalculation runs once the lock has been released.
	 */
	public static void onServerTickPost(ServerTickEvent.Post event) {
		List<KineticRefreshTask> ready;
		synchronized (RUNTIMES) {
			// Nothing to allocate or visit when no refresh has been requested.
			if (PENDING_KINETIC_CAPACITY_REFRESH.isEmpty()) {
				return;
			}

			ready = new ArrayList<>();
			Iterator<Map.Entry<ServerLevel, Set<RuntimeMicrospace>>> levelIterator = PENDING_KINETIC_CAPACITY_REFRESH.entrySet().iterator();
			while (levelIterator.hasNext()) {
				Map.Entry<ServerLevel, Set<RuntimeMicrospace>> entry = levelIterator.next();
				ServerLevel level = entry.getKey();
				if (level.getServer() != event.getServer()) {
					continue;
				}

				Iterator<RuntimeMicrospace> runtimeIterator = entry.getValue().iterator();
				while (runtimeIterator.hasNext()) {
					RuntimeMicrospace runtime = runtimeIterator.next();
					// The runtime was released or replaced by a newer one with the same id, so its
					// entry is dropped without running and its scheduled flag is reset so a later
					// request can queue it again.
					if (!isRuntimeRegistered(level, runtime)) {
						runtimeIterator.remove();
						runtime.kineticCapacityRefreshScheduled = false;
						continue;
					}
					// Not due yet, so it stays queued and is looked at again on a later tick.
					if (level.getGameTime() < runtime.kineticCapacityRefreshNotBefore) {
						continue;
					}

					runtimeIterator.remove();
					runtime.kineticCapacityRefreshScheduled = false;
					ready.add(new KineticRefreshTask(level, runtime));
				}

				// Empty per-level sets are removed so the isEmpty early return above can skip the
				// whole walk on quiet ticks.
				if (entry.getValue().isEmpty()) {
					levelIterator.remove();
				}
			}
		}

		// Recalculation can enter Create callbacks, so do it after releasing the global lock.
		for (KineticRefreshTask task : ready) {
			recalculateKineticNetworks(task.level(), task.runtime());
		}
	}

	/**
	 * Queues a runtime only when a refresh is needed and it is not already queued. For example, at
	 * game time 100 with a not-before time of 0 the not-before time becomes 101, so the refresh
	 * runs on the first tick whose game time is 101 or later.
	 */
	private static void requestKineticCapacityRefresh(ServerLevel level, RuntimeMicrospace runtime) {
		synchronized (RUNTIMES) {
			if (!runtime.kineticCapacityRefreshNeeded || runtime.kineticCapacityRefreshScheduled) {
				return;
			}
			runtime.kineticCapacityRefreshScheduled = true;
			// Run no earlier than the next tick so the backend can settle first.
			runtime.kineticCapacityRefreshNotBefore = Math.max(runtime.kineticCapacityRefreshNotBefore, level.getGameTime() + 1L);
			PENDING_KINETIC_CAPACITY_REFRESH
					.computeIfAbsent(level, ignored -> Collections.newSetFromMap(new IdentityHashMap<>()))
					.add(runtime);
		}
	}

	/**
	 * The caller must hold the RUNTIMES lock. The identity check against the id map rejects a
	 * stale runtime that was replaced by a new one with the same id.
	 */
	private static boolean isRuntimeRegistered(ServerLevel level, RuntimeMicrospace runtime) {
		Map<UUID, RuntimeMicrospace> byId = RUNTIMES.get(level);
		return byId != null && byId.get(runtime.id) == runtime && runtime.activeHost != null;
	}

	/**
	 * Recalculates every distinct kinetic network that touches an interior cell, once per network
	 * id, and clears the refresh flags only when every source has settled or the retry limit is
	 * reached.
	 */
	private static void recalculateKineticNetworks(ServerLevel level, RuntimeMicrospace runtime) {
		PrecisionSpaceBlockEntity host = runtime.activeHost;
		if (host == null) {
			return;
		}

		Set<Long> refreshedNetworks = new HashSet<>();
		boolean unsettledSource = false;
		for (int i = 0; i < MicroPos.CELL_COUNT; i++) {
			BlockEntity blockEntity = level.getBlockEntity(runtime.position(i));
			if (!(blockEntity instanceof KineticBlockEntity kinetic)) {
				continue;
			}

			// A source still waiting for a speed update, or generating without a network,
			// has not settled yet; the refresh is retried.
			if (kinetic.needsSpeedUpdate() || Math.abs(kinetic.getGeneratedSpeed()) >= 1.0e-4f && !kinetic.hasNetwork()) {
				unsettledSource = true;
			}
			// refreshedNetworks.add returns false for a network id seen earlier in this pass, so a
			// network that spans many cells is updated only once.
			if (!kinetic.hasNetwork() || kinetic.network == null || !refreshedNetworks.add(kinetic.network)) {
				continue;
			}

			try {
				kinetic.getOrCreateNetwork().updateNetwork();
			} catch (Throwable throwable) {
				// Keep the runtime marked dirty rather than caching a possibly wrong result.
				unsettledSource = true;
				GaltaRia.LOGGER.debug(
						"Could not recalculate kinetic network {} after backend initialization for {}",
						kinetic.network,
						runtime.id,
						throwable
				);
			}
		}

		// Retries are bounded so an invalid layout cannot keep rescheduling itself forever.
		if (unsettledSource && runtime.kineticCapacityRefreshAttempts < 8) {
			runtime.kineticCapacityRefreshAttempts++;
			runtime.kineticCapacityRefreshNeeded = true;
			runtime.kineticCapacityRefreshNotBefore = level.getGameTime() + 1L;
			requestKineticCapacityRefresh(level, runtime);
			return;
		}

		// Reached either when every source settled or when the retries ran out; both reset the
		// counter for the next refresh.
		runtime.kineticCapacityRefreshNeeded = false;
		runtime.kineticCapacityRefreshAttempts = 0;
	}

	private record KineticRefreshTask(ServerLevel level, RuntimeMicrospace runtime) {
	}

	/**
	 * Read under the same lock that the stop events use to change the set.
	 */
	private static boolean isServerStopping(ServerLevel level) {
		synchronized (STOPPING_SERVERS) {
			return STOPPING_SERVERS.contains(level.getServer());
		}
	}

	/**
	 * Full entry point for interactions: it returns null on a client level or while the server is
	 * stopping. Otherwise it registers and force-loads the runtime, builds or syncs the backend,
	 * reseals the shell, finishes a pending portable restore and queues a kinetic refresh.
	 */
	public static RuntimeMicrospace ensure(PrecisionSpaceBlockEntity host) {
		if (!(host.getLevel() instanceof ServerLevel level)) {
			return null;
		}
		if (isServerStopping(level)) {
			// Do not allocate a new backend or chunk ticket after the stop event; the
			// shutdown cleanup has already released them.
			return null;
		}
		RuntimeMicrospace runtime;
		synchronized (RUNTIMES) {
			// getOrCreateRuntime may hand out a new backend allocation, and registerRuntimeByChunk
			// throws IllegalStateException if the runtime's Y envelope overlaps another runtime in
			// the same chunk.
			runtime = getOrCreateRuntime(level, host);
			registerRuntimeByChunk(level, runtime);
		}
		// activeHost is set on every call, so the most recent host to call ensure owns the runtime
		// for flushPendingItemEjections and isRuntimeRegistered.
		runtime.activeHost = host;
		forceLoad(level, runtime);

		// A host that was never initialized gets a fresh backend built from its snapshot. An
		// initialized host with the marker present only copies the backend state back into its
		// snapshot.
		if (!host.isBackendInitialized()) {
			initializeBackend(host, runtime);
		} else if (!backendMarkerPresent(level, runtime)) {
			// The backend marker is missing, so the backend cannot be trusted; rebuild it
			// from the host's snapshot.
			initializeBackend(host, runtime);
		} else {
			syncAllFromBackend(host, runtime);
		}
		// Removes bridges on faces without a matching port block next to the host, and fills any
		// unsealed shell faces with barriers.
		refreshBoundarySupport(host, runtime);
		// Finalizing is left until after the backend is built, because initializeBackend sets
		// pendingPortableFinalize only after it has written the restored cells.
		if (runtime.pendingPortableFinalize) {
			finalizePortableRestore(host, runtime);
		}
		requestKineticCapacityRefresh(level, runtime);

		return runtime;
	}

	/**
	 * Convenience overload that takes the placement rotations from the player's current yaw and
	 * pitch.
	 */
	public static BlockState placeBlock(
			PrecisionSpaceBlockEntity host,
			MicroPos microPos,
			Direction clickedFace,
			Player player,
			InteractionHand hand,
			BlockItem blockItem,
			ItemStack heldStack
	) {
		return placeBlock(
				host,
				microPos,
				clickedFace,
				player,
				hand,
				blockItem,
				heldStack,
				player.getYRot(),
				player.getXRot()
		);
	}

	/**
	 * Places a block into the 7x7x7 backend using Minecraft's normal BlockItem placement
	 * pipeline. The supplied rotations are the engineering-space placement rotations, not
	 * the player's body rotation, so directional blocks follow the placement orientation.
	 */
	public static BlockState placeBlock(
			PrecisionSpaceBlockEntity host,
			MicroPos microPos,
			Direction clickedFace,
			Player player,
			InteractionHand hand,
			BlockItem blockItem,
			ItemStack heldStack,
			float placementYaw,
			float placementPitch
	) {
		// ensure runs first, so placement always sees a built and synced backend.
		RuntimeMicrospace runtime = ensure(host);
		if (runtime == null || !(host.getLevel() instanceof ServerLevel level)) {
			return Blocks.AIR.defaultBlockState();
		}
		BlockPos backendPos = runtime.position(microPos);
		// Placement only goes into a replaceable backend cell; anything else reports air, which
		// callers treat as nothing placed.
		if (!level.getBlockState(backendPos).canBeReplaced()) {
			return Blocks.AIR.defaultBlockState();
		}
		// BlockItem.place takes its item from the context stack, so a one-item copy keeps the
		// player's held stack unchanged by this call.
		ItemStack contextStack = heldStack.copyWithCount(1);
		// This is the cell behind the clicked face. If it is replaceable, the hit is aimed at the
		// target cell itself; otherwise it is aimed at that neighbour's face, and
		// BlockPlaceContext then places into the neighbour's relative cell along clickedFace,
		// which is backendPos again.
		BlockPos clickedBackendPos = backendPos.relative(clickedFace.getOpposite());
		BlockState clickedBackendState = level.getBlockState(clickedBackendPos);
		BlockHitResult backendHit = clickedBackendState.canBeReplaced()
				? backendHit(backendPos, clickedFace)
				: backendHit(clickedBackendPos, clickedFace);
		// The six directions sorted by how closely they follow the placement look vector, used for
		// facing-aware blocks instead of the player's real view.
		Direction[] virtualDirections = engineeringPlacementDirections(placementYaw, placementPitch);
		// The same order with the support side, opposite the clicked face, moved to the front, so
		// attaching blocks such as torches or buttons try the clicked surface first.
		Direction[] attachmentDirections = prioritizeAttachmentDirection(virtualDirections, clickedFace);
		// Rotation-related queries are overridden so the block's getStateForPlacement sees the
		// engineering placement orientation rather than the player's body rotation.
		BlockPlaceContext context = new BlockPlaceContext(level, player, hand, contextStack, backendHit) {
			@Override
			public Direction getHorizontalDirection() {
				return Direction.fromYRot(placementYaw);
			}

			@Override
			public float getRotation() {
				return placementYaw;
			}

			@Override
			public Direction getNearestLookingDirection() {
				return virtualDirections[0];
			}

			@Override
			public Direction getNearestLookingVerticalDirection() {
				// Minecraft pitch is positive when looking down, so zero and positive pitch count
				// as looking down.
				return placementPitch >= 0.0F ? Direction.DOWN : Direction.UP;
			}

			@Override
			public Direction[] getNearestLookingDirections() {
				// The clicked support comes first, followed by the placement look order.
				return attachmentDirections.clone();
			}
		};

		InteractionResult placementResult;
		try {
			// Block code may throw on the unusual backend setting; the failure is logged and
			// reported as air instead of breaking the interaction.
			placementResult = blockItem.place(context);
		} catch (Throwable throwable) {
			GaltaRia.LOGGER.warn(
					"Backend BlockItem placement failed for {} in microspace {}",
					blockItem,
					host.getMicrospaceId(),
					throwable
			);
			return Blocks.AIR.defaultBlockState();
		}
		if (!placementResult.consumesAction()) {
			return Blocks.AIR.defaultBlockState();
		}
		// The result is read from the target cell, because place can also change other cells, such
		// as the second half of a door.
		BlockState actual = level.getBlockState(backendPos);
		if (actual.isAir()) {
			// Resync and read the cell again before treating the placement as failed.
			syncAllFromBackend(host, runtime);
			actual = level.getBlockState(backendPos);
			if (actual.isAir()) {
				return Blocks.AIR.defaultBlockState();
			}
		}
		// Publishes the placed state, any new block entity data and kinetic changes to the host
		// snapshot and its clients.
		syncAllFromBackend(host, runtime);
		return actual;
	}

	public static ItemInteractionResult useBlockWithItem(
			PrecisionSpaceBlockEntity host,
			MicroPos microPos,
			Direction clickedFace,
			Vec3 hostLocalHit,
			Player player,
			InteractionHand hand
	) {
		RuntimeMicrospace runtime = ensure(host);
		if (runtime == null || !(host.getLevel() instanceof ServerLevel level)) {
			return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
		}
		BlockPos backendPos = runtime.position(microPos);
		BlockState state = level.getBlockState(backendPos);
		if (state.isAir()) {
			return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
		}
		// Maps the player's hit on the host block onto the same relative point inside the backend
		// cell, so blocks that care where they were clicked behave as if hit directly.
		BlockHitResult preciseHit = backendHit(backendPos, microPos, clickedFace, hostLocalHit);
		ItemStack held = player.getItemInHand(hand);
		BlockEntity backendBe = level.getBlockEntity(backendPos);
		// A Redstone Link's two frequency slots are handled here before normal use: when the
		// precise hit lands on slot one or two, the held item becomes that slot's frequency.
		if (backendBe instanceof RedstoneLinkBlockEntity && !held.isEmpty()) {
			LinkBehaviour link = BlockEntityBehaviour.get(backendBe, LinkBehaviour.TYPE);
			if (link != null) {
				boolean first = link.testHit(true, preciseHit.getLocation());
				// The second slot is tested only when the first missed, so a hit that could match
				// both sets the first.
				boolean second = !first && link.testHit(false, preciseHit.getLocation());
				if (first || second) {
					link.setFrequency(first, held);
					syncAllFromBackend(host, runtime);
					player.displayClientMessage(Component.literal(
							"Tiny Redstone Link frequency " + (first ? "1" : "2") + ": " + held.getHoverName().getString()
					), true);
					return ItemInteractionResult.SUCCESS;
				}
			}
		}
		// Otherwise the backend block gets a normal item use with the remapped hit, and the result
		// is synced whatever it was.
		ItemInteractionResult result = state.useItemOn(held, level, player, hand, preciseHit);
		syncAllFromBackend(host, runtime);
		return result;
	}

	public static InteractionResult useBlockWithoutItem(
			PrecisionSpaceBlockEntity host,
			MicroPos microPos,
			Direction clickedFace,
			Vec3 hostLocalHit,
			Player player
	) {
		RuntimeMicrospace runtime = ensure(host);
		if (runtime == null || !(host.getLevel() instanceof ServerLevel level)) {
			return InteractionResult.PASS;
		}
		BlockPos backendPos = runtime.position(microPos);
		BlockState state = level.getBlockState(backendPos);
		if (state.isAir()) {
			return InteractionResult.PASS;
		}
		BlockHitResult preciseHit = backendHit(backendPos, microPos, clickedFace, hostLocalHit);
		BlockEntity backendBe = level.getBlockEntity(backendPos);
		// Creative motor speed changes in steps of 16 and is clamped to -256..256. For example,
		// 240 becomes 256, and a further step leaves it at 256. Sneaking steps down.
		if (backendBe instanceof CreativeMotorBlockEntity motor && motor.generatedSpeed != null) {
			// Creative motor speed is stepped with the Engineering Tool; without it the click passes.
			if (!player.getMainHandItem().is(ModItems.ENGINEERING_TOOL.get())
					&& !player.getOffhandItem().is(ModItems.ENGINEERING_TOOL.get())) {
				return InteractionResult.PASS;
			}
			int current = motor.generatedSpeed.getValue();
			int delta = player.isShiftKeyDown() ? -16 : 16;
			int next = Mth.clamp(current + delta, -256, 256);
			motor.generatedSpeed.setValue(next);
			syncAllFromBackend(host, runtime);
			player.displayClientMessage(Component.translatable(
					"message.galtaria.creative_motor.speed",
					next
			), true);
			return InteractionResult.SUCCESS;
		}
		// With an empty hand, hitting one of a Redstone Link's frequency slots clears that slot.
		if (backendBe instanceof RedstoneLinkBlockEntity) {
			LinkBehaviour link = BlockEntityBehaviour.get(backendBe, LinkBehaviour.TYPE);
			if (link != null) {
				boolean first = link.testHit(true, preciseHit.getLocation());
				boolean second = !first && link.testHit(false, preciseHit.getLocation());
				if (first || second) {
					link.setFrequency(first, ItemStack.EMPTY);
					syncAllFromBackend(host, runtime);
					player.displayClientMessage(Component.literal(
							"Tiny Redstone Link frequency " + (first ? "1" : "2") + " cleared"
					), true);
					return InteractionResult.SUCCESS;
				}
			}
		}
		// Vanilla chests, barrels and hoppers are opened through a wrapped container before normal
		// use, because the player stands at the host, far from the backend position that the
		// block's own menu validity check measures against.
		if (tryOpenRemoteVanillaContainer(host, runtime, backendPos, player)) {
			syncAllFromBackend(host, runtime);
			return InteractionResult.SUCCESS;
		}
		InteractionResult result = state.useWithoutItem(level, player, preciseHit);
		syncAllFromBackend(host, runtime);
		return result;
	}

	/**
	 * Opens a vanilla chest, barrel or hopper menu for a backend container; returns false when the
	 * block or its slot count does not match one of those layouts, leaving the click to normal
	 * use.
	 */
	private static boolean tryOpenRemoteVanillaContainer(
			PrecisionSpaceBlockEntity host,
			RuntimeMicrospace runtime,
			BlockPos backendPos,
			Player player
	) {
		if (!(host.getLevel() instanceof ServerLevel level) || !(player instanceof ServerPlayer serverPlayer)) {
			return false;
		}
		BlockEntity blockEntity = level.getBlockEntity(backendPos);
		if (!(blockEntity instanceof Container container) || !(blockEntity instanceof MenuProvider menuProvider)) {
			return false;
		}
		int slots = container.getContainerSize();
		// Only 27 or 54 slots map onto ChestMenu's three-row or six-row layouts, and only 5 slots
		// onto HopperMenu; other sizes are left to the block's own handling.
		boolean chestLike = (blockEntity instanceof ChestBlockEntity || blockEntity instanceof BarrelBlockEntity)
				&& (slots == 27 || slots == 54);
		boolean hopperLike = blockEntity instanceof HopperBlockEntity && slots == 5;
		if (!chestLike && !hopperLike) {
			// Only vanilla chest, barrel and hopper layouts get a remote menu here.
			return false;
		}
		// Checked each time the menu validates: the host still exists, the same block entity is at
		// the backend position, and the host still resolves to this runtime. ensureWithoutSync
		// here also keeps the chunk ticket and queues a refresh as a side effect.
		BooleanSupplier stillLinked = () -> !host.isRemoved()
				&& level.getBlockEntity(backendPos) == blockEntity
				&& ensureWithoutSync(host) == runtime;
		Container remote = new DistanceFreeContainer(container, stillLinked);
		SimpleMenuProvider provider = new SimpleMenuProvider(
				(containerId, inventory, ignoredPlayer) -> hopperLike
						? new HopperMenu(containerId, inventory, remote)
						: slots == 54
						? ChestMenu.sixRows(containerId, inventory, remote)
						: ChestMenu.threeRows(containerId, inventory, remote),
				menuProvider.getDisplayName()
		);
		serverPlayer.openMenu(provider);
		return true;
	}

	/**
	 * Wraps a backend container so an open menu stays valid regardless of the player's
	 * distance, for as long as the backend link is unchanged.
	 */
	private static final class DistanceFreeContainer implements Container {
		/**
		 * The backend container that every slot operation is forwarded to unchanged.
		 */
		private final Container delegate;
		private final BooleanSupplier stillLinked;

		private DistanceFreeContainer(Container delegate, BooleanSupplier stillLinked) {
			this.delegate = delegate;
			this.stillLinked = stillLinked;
		}

		@Override
		public int getContainerSize() {
			return delegate.getContainerSize();
		}

		@Override
		public boolean isEmpty() {
			return delegate.isEmpty();
		}

		@Override
		public ItemStack getItem(int slot) {
			return delegate.getItem(slot);
		}

		@Override
		public ItemStack removeItem(int slot, int amount) {
			return delegate.removeItem(slot, amount);
		}

		@Override
		public ItemStack removeItemNoUpdate(int slot) {
			return delegate.removeItemNoUpdate(slot);
		}

		@Override
		public void setItem(int slot, ItemStack stack) {
			delegate.setItem(slot, stack);
		}

		@Override
		public void setChanged() {
			delegate.setChanged();
		}

		/**
		 * Replaces the delegate's distance-based check entirely, so validity depends only on the
		 * link check supplied by tryOpenRemoteVanillaContainer.
		 */
		@Override
		public boolean stillValid(Player player) {
			return stillLinked.getAsBoolean();
		}

		@Override
		public void clearContent() {
			delegate.clearContent();
		}
	}

	/**
	 * Runs the held item's own useOn against a backend block, for items such as wrenches that act
	 * on the block rather than through it. An empty cell or an empty hand passes.
	 */
	public static InteractionResult useItemOnBackend(
			PrecisionSpaceBlockEntity host,
			MicroPos microPos,
			Direction clickedFace,
			Vec3 hostLocalHit,
			Player player,
			InteractionHand hand
	) {
		RuntimeMicrospace runtime = ensure(host);
		if (runtime == null || !(host.getLevel() instanceof ServerLevel level)) {
			return InteractionResult.PASS;
		}
		BlockPos backendPos = runtime.position(microPos);
		if (level.getBlockState(backendPos).isAir()) {
			return InteractionResult.PASS;
		}
		ItemStack held = player.getItemInHand(hand);
		if (held.isEmpty()) {
			return InteractionResult.PASS;
		}
		UseOnContext context = new UseOnContext(player, hand, backendHit(backendPos, microPos, clickedFace, hostLocalHit));
		InteractionResult result = held.getItem().useOn(context);
		syncAllFromBackend(host, runtime);
		return result;
	}

	/**
	 * Example with a scale of 7: a host-local x of 0.5 scales to 3.5, and minus a micro x of 3
	 * gives 0.5 inside the cell. Each axis is clamped to 0.001..0.999 so the hit never rounds onto
	 * a neighbouring block's boundary.
	 */
	private static BlockHitResult backendHit(BlockPos backendPos, MicroPos microPos, Direction face, Vec3 hostLocalHit) {
		double localX = Mth.clamp(hostLocalHit.x * MicroPos.SCALE - microPos.x(), 0.001D, 0.999D);
		double localY = Mth.clamp(hostLocalHit.y * MicroPos.SCALE - microPos.y(), 0.001D, 0.999D);
		double localZ = Mth.clamp(hostLocalHit.z * MicroPos.SCALE - microPos.z(), 0.001D, 0.999D);
		Vec3 hit = Vec3.atLowerCornerOf(backendPos).add(localX, localY, localZ);
		return new BlockHitResult(hit, face, backendPos, false);
	}

	/**
	 * The hit point is 0.499 from the centre along the face normal, just inside the cell on that
	 * face, so BlockPlaceContext resolves it to this position.
	 */
	private static BlockHitResult backendHit(BlockPos backendPos, Direction face) {
		Vec3 center = Vec3.atCenterOf(backendPos);
		Vec3 hit = center.add(face.getStepX() * 0.499D, face.getStepY() * 0.499D, face.getStepZ() * 0.499D);
		return new BlockHitResult(hit, face, backendPos, false);
	}

	/**
	 * Scroll-driven version of the motor step: scrollSteps * 16 is added and clamped to -256..256.
	 * It returns true whenever the cell holds a creative motor, even when clamping leaves the
	 * speed unchanged; for example, -256 with -2 steps stays -256, and no message or sync is sent.
	 */
	public static boolean adjustCreativeMotorSpeed(PrecisionSpaceBlockEntity host, int microCell, int scrollSteps, ServerPlayer player) {
		RuntimeMicrospace runtime = ensure(host);
		if (runtime == null || !(host.getLevel() instanceof ServerLevel level)
				|| microCell < 0 || microCell >= MicroPos.CELL_COUNT || scrollSteps == 0) {
			return false;
		}
		MicroPos microPos = MicroPos.fromIndex(microCell);
		BlockPos backendPos = runtime.position(microPos);
		BlockEntity be = level.getBlockEntity(backendPos);
		if (be instanceof CreativeMotorBlockEntity motor && motor.generatedSpeed != null) {
			int current = motor.generatedSpeed.getValue();
			int next = Mth.clamp(current + (scrollSteps * 16), -256, 256);
			if (next == current) {
				return true;
			}
			motor.generatedSpeed.setValue(next);
			syncAllFromBackend(host, runtime);
			player.displayClientMessage(Component.translatable(
					"message.galtaria.creative_motor.speed",
					next
			), true);
			return true;
		}
		return false;
	}

	/**
	 * Puts the side opposite the clicked face first and keeps the others in their look order. The
	 * input is always a permutation of all six directions, so the preferred one is skipped exactly
	 * once and all six slots are filled. For example, clicking an UP face puts DOWN first.
	 */
	private static Direction[] prioritizeAttachmentDirection(Direction[] lookDirections, Direction clickedFace) {
		Direction preferred = clickedFace.getOpposite();
		Direction[] result = new Direction[lookDirections.length];
		result[0] = preferred;
		int out = 1;
		for (Direction direction : lookDirections) {
			if (direction != preferred) {
				result[out++] = direction;
			}
		}
		return result;
	}

	/**
	 * Builds a look vector from yaw and pitch and sorts the six directions by descending dot
	 * product with it. For example, yaw 0 and pitch 0 give (0, 0, 1), so SOUTH comes first and
	 * NORTH last.
	 */
	private static Direction[] engineeringPlacementDirections(float yaw, float pitch) {
		double yawRadians = Math.toRadians(yaw);
		double pitchRadians = Math.toRadians(pitch);
		double cosPitch = Math.cos(pitchRadians);
		Vec3 look = new Vec3(
				-Math.sin(yawRadians) * cosPitch,
				-Math.sin(pitchRadians),
				Math.cos(yawRadians) * cosPitch
		);
		Direction[] directions = DIRECTIONS.clone();
		Arrays.sort(directions, (a, b) -> {
			Vec3 av = Vec3.atLowerCornerOf(a.getNormal());
			Vec3 bv = Vec3.atLowerCornerOf(b.getNormal());
			return Double.compare(bv.dot(look), av.dot(look));
		});
		return directions;
	}

	/**
	 * Saves one backend cell's block entity for a portable item. It uses ensureWithoutSync so the
	 * capture does not rebuild the backend, and returns null for an empty cell, an index outside
	 * the cube, or a save that throws.
	 */
	public static CompoundTag capturePortableBlockEntityData(PrecisionSpaceBlockEntity host, int index) {
		if (!(host.getLevel() instanceof ServerLevel level) || index < 0 || index >= MicroPos.CELL_COUNT) {
			return null;
		}
		RuntimeMicrospace runtime = ensureWithoutSync(host);
		if (runtime == null) {
			return null;
		}
		BlockEntity blockEntity = level.getBlockEntity(runtime.position(MicroPos.fromIndex(index)));
		if (blockEntity == null) {
			return null;
		}
		try {
			// saveWithoutMetadata omits the BlockPos; the restoring holder supplies its own.
			return blockEntity.saveWithoutMetadata(level.registryAccess());
		} catch (Throwable throwable) {
			GaltaRia.LOGGER.warn(
					"Could not capture portable BlockEntity {} in microspace {} cell {}",
					blockEntity.getType(),
					host.getMicrospaceId(),
					index,
					throwable
			);
			return null;
		}
	}

	/**
	 * Places a state directly without the item pipeline, only into an air cell. It returns whether
	 * anything non-air ended up there, since the block may refuse or change the state on
	 * placement.
	 */
	public static boolean setState(PrecisionSpaceBlockEntity host, MicroPos microPos, BlockState requestedState) {
		RuntimeMicrospace runtime = ensure(host);
		if (runtime == null || !(host.getLevel() instanceof ServerLevel level)) {
			return false;
		}
		BlockPos backendPos = runtime.position(microPos);
		if (!level.getBlockState(backendPos).isAir()) {
			return false;
		}
		level.setBlock(backendPos, requestedState, Block.UPDATE_ALL);
		BlockState actual = level.getBlockState(backendPos);
		// Mirror whatever the backend actually holds into the snapshot.
		host.setSnapshotStateSilently(microPos, actual);
		// Only kinetics are synced because the state was already mirrored above; block entity data
		// follows through the host's later full syncs.
		syncKineticsFromBackend(host, runtime);
		host.markAndSync();
		return !actual.isAir();
	}

	/**
	 * Breaks one backend cell. Stored contents are checked first so they cannot be destroyed.
	 * Precision disassembly returns the block's clone item instead of its loot drops and does not
	 * wear the tool.
	 */
	public static MicroBreakResult breakState(PrecisionSpaceBlockEntity host, MicroPos microPos, ServerPlayer player, ItemStack tool, boolean precisionDisassembly) {
		RuntimeMicrospace runtime = ensure(host);
		if (runtime == null || !(host.getLevel() instanceof ServerLevel level)) {
			return MicroBreakResult.failed();
		}
		BlockPos backendPos = runtime.position(microPos);
		BlockState old = level.getBlockState(backendPos);
		// The cell is already air in the backend, so a stale snapshot entry is corrected and its
		// kinetic data cleared, and the break is still reported as failed.
		if (old.isAir()) {
			host.setSnapshotStateSilently(microPos, old);
			host.clearKineticSnapshotSilently(microPos.index());
			host.markAndSync();
			return MicroBreakResult.failed();
		}
		BlockEntity blockEntity = old.hasBlockEntity() ? level.getBlockEntity(backendPos) : null;
		if (cellHasStoredItemsOrFluids(level, backendPos, old, blockEntity)) {
			return MicroBreakResult.blockedByStorage();
		}
		List<ItemStack> drops;
		if (precisionDisassembly) {
			// When getCloneItemStack gives nothing, the block's own item is used; a block without
			// an item yields no drops at all.
			ItemStack clone = old.getBlock().getCloneItemStack(level, backendPos, old);
			if (clone.isEmpty()) {
				clone = new ItemStack(old.getBlock().asItem());
			}
			drops = clone.isEmpty() ? List.of() : List.of(clone);
		} else {
			drops = Block.getDrops(old, level, backendPos, blockEntity, player, tool);
		}
		// Tool durability is only spent for normal breaking by a player who is not in creative
		// mode.
		if (!precisionDisassembly && !player.getAbilities().instabuild && !tool.isEmpty()) {
			tool.mineBlock(level, old, backendPos, player);
		}
		// If the backend refuses the change, the snapshot is left as it was, and the drops
		// computed above are discarded.
		if (!level.setBlock(backendPos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL)) {
			return MicroBreakResult.failed();
		}
		host.setSnapshotStateSilently(microPos, Blocks.AIR.defaultBlockState());
		host.clearKineticSnapshotSilently(microPos.index());
		syncKineticsFromBackend(host, runtime);
		host.markAndSync();
		return MicroBreakResult.removed(drops);
	}

	/**
	 * Reports whether any interior cell or shell fluid bridge holds items or fluid, so disassembly
	 * can be refused.
	 */
	public static boolean hasStoredItemsOrFluids(PrecisionSpaceBlockEntity host) {
		RuntimeMicrospace runtime = ensure(host);
		if (runtime == null || !(host.getLevel() instanceof ServerLevel level)) {
			// Fail closed. If the backend cannot be loaded, block the user action instead
			// of allowing disassembly to become an item/fluid deletion path.
			return true;
		}
		for (int index = 0; index < MicroPos.CELL_COUNT; index++) {
			BlockPos backendPos = runtime.position(index);
			BlockState state = level.getBlockState(backendPos);
			if (state.isAir()) {
				continue;
			}
			BlockEntity blockEntity = state.hasBlockEntity() ? level.getBlockEntity(backendPos) : null;
			if (cellHasStoredItemsOrFluids(level, backendPos, state, blockEntity)) {
				return true;
			}
		}
		// Fluid bridges sit in the shell rather than in the interior cells, so their buffers
		// are checked separately.
		for (Direction face : DIRECTIONS) {
			for (int pair = 0; pair < 49; pair++) {
				BlockPos shellPos = runtime.shellPosition(face, pair);
				if (level.getBlockEntity(shellPos) instanceof MicroFluidBridgeBlockEntity bridge
						&& !bridge.isBufferEmpty()) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Checks a plain Container, then the side-less item and fluid capabilities, then each side in
	 * turn; the first sign of contents returns true.
	 */
	private static boolean cellHasStoredItemsOrFluids(
			ServerLevel level,
			BlockPos pos,
			BlockState state,
			BlockEntity blockEntity
	) {
		if (blockEntity instanceof Container container && !container.isEmpty()) {
			return true;
		}
		if (itemHandlerContainsItems(queryItemHandler(level, pos, state, blockEntity, null))
				|| fluidHandlerContainsFluid(queryFluidHandler(level, pos, state, blockEntity, null))) {
			return true;
		}
		// Some blocks expose their storage only on specific sides, so all six are checked too.
		for (Direction direction : DIRECTIONS) {
			if (itemHandlerContainsItems(queryItemHandler(level, pos, state, blockEntity, direction))
					|| fluidHandlerContainsFluid(queryFluidHandler(level, pos, state, blockEntity, direction))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A throwing capability lookup returns the failure sentinel, which itemHandlerContainsItems
	 * treats as stored contents.
	 */
	private static IItemHandler queryItemHandler(ServerLevel level, BlockPos pos, BlockState state, BlockEntity blockEntity, Direction side) {
		try {
			return level.getCapability(Capabilities.ItemHandler.BLOCK, pos, state, blockEntity, side);
		} catch (Throwable throwable) {
			GaltaRia.LOGGER.debug(
					"Could not inspect item storage before microblock removal at {}",
					pos,
					throwable
			);
			return StorageInspectionFailureItemHandler.INSTANCE;
		}
	}

	private static IFluidHandler queryFluidHandler(ServerLevel level, BlockPos pos, BlockState state, BlockEntity blockEntity, Direction side) {
		try {
			return level.getCapability(Capabilities.FluidHandler.BLOCK, pos, state, blockEntity, side);
		} catch (Throwable throwable) {
			GaltaRia.LOGGER.debug(
					"Could not inspect fluid storage before microblock removal at {}",
					pos,
					throwable
			);
			return StorageInspectionFailureFluidHandler.INSTANCE;
		}
	}

	/**
	 * A null handler means no item storage. The failure sentinel and any exception while reading
	 * slots both count as contents present, so removal is blocked.
	 */
	private static boolean itemHandlerContainsItems(IItemHandler handler) {
		if (handler == null) {
			return false;
		}
		if (handler == StorageInspectionFailureItemHandler.INSTANCE) {
			return true;
		}
		try {
			for (int slot = 0; slot < handler.getSlots(); slot++) {
				if (!handler.getStackInSlot(slot).isEmpty()) {
					return true;
				}
			}
		} catch (Throwable throwable) {
			GaltaRia.LOGGER.debug("Could not inspect item handler contents before microblock removal", throwable);
			return true;
		}
		return false;
	}

	/**
	 * Same rules as itemHandlerContainsItems, applied to fluid tanks.
	 */
	private static boolean fluidHandlerContainsFluid(IFluidHandler handler) {
		if (handler == null) {
			return false;
		}
		if (handler == StorageInspectionFailureFluidHandler.INSTANCE) {
			return true;
		}
		try {
			for (int tank = 0; tank < handler.getTanks(); tank++) {
				if (!handler.getFluidInTank(tank).isEmpty()) {
					return true;
				}
			}
		} catch (Throwable throwable) {
			GaltaRia.LOGGER.debug("Could not inspect fluid handler contents before microblock removal", throwable);
			return true;
		}
		return false;
	}

	/**
	 * Outcome of breakState: removed with drops, blocked because the cell still holds contents, or
	 * failed; only the removed case carries drops, copied into an immutable list.
	 */
	public record MicroBreakResult(boolean removed, boolean blockedByStoredContents, List<ItemStack> drops) {
		private static MicroBreakResult failed() {
			return new MicroBreakResult(false, false, List.of());
		}

		private static MicroBreakResult blockedByStorage() {
			return new MicroBreakResult(false, true, List.of());
		}

		private static MicroBreakResult removed(List<ItemStack> drops) {
			return new MicroBreakResult(true, false, List.copyOf(drops));
		}
	}

	/**
	 * Marker returned when an item capability lookup throws; it is recognized by identity, and its
	 * own methods report an empty, non-accepting handler.
	 */
	private enum StorageInspectionFailureItemHandler implements IItemHandler {
		INSTANCE;

		@Override
		public int getSlots() {
			return 0;
		}

		@Override
		public ItemStack getStackInSlot(int slot) {
			return ItemStack.EMPTY;
		}

		@Override
		public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
			return stack;
		}

		@Override
		public ItemStack extractItem(int slot, int amount, boolean simulate) {
			return ItemStack.EMPTY;
		}

		@Override
		public int getSlotLimit(int slot) {
			return 0;
		}

		@Override
		public boolean isItemValid(int slot, ItemStack stack) {
			return false;
		}
	}

	/**
	 * Fluid counterpart of the item sentinel, also recognized by identity.
	 */
	private enum StorageInspectionFailureFluidHandler implements IFluidHandler {
		INSTANCE;

		@Override
		public int getTanks() {
			return 0;
		}

		@Override
		public FluidStack getFluidInTank(int tank) {
			return FluidStack.EMPTY;
		}

		@Override
		public int getTankCapacity(int tank) {
			return 0;
		}

		@Override
		public boolean isFluidValid(int tank, FluidStack stack) {
			return false;
		}

		@Override
		public int fill(FluidStack resource, FluidAction action) {
			return 0;
		}

		@Override
		public FluidStack drain(FluidStack resource, FluidAction action) {
			return FluidStack.EMPTY;
		}

		@Override
		public FluidStack drain(int maxDrain, FluidAction action) {
			return FluidStack.EMPTY;
		}
	}

	/**
	 * Copies backend state into the snapshot without rebuilding the backend; returns false when no
	 * runtime is available or nothing changed.
	 */
	public static boolean syncFromBackend(PrecisionSpaceBlockEntity host) {
		RuntimeMicrospace runtime = ensureWithoutSync(host);
		return runtime != null && syncAllFromBackend(host, runtime);
	}

	public static boolean syncSnapshotFromBackend(PrecisionSpaceBlockEntity host) {
		return syncFromBackend(host);
	}

	/**
	 * True for any position in a registered runtime's shell envelope or marker, whether or not a
	 * host is currently attached.
	 */
	public static boolean isActiveBackendPosition(ServerLevel level, BlockPos pos) {
		return findRuntimeForBackendChunk(level, pos) != null;
	}

	/**
	 * Narrower than isActiveBackendPosition: only the interior cube counts, and only while a host
	 * is attached.
	 */
	public static boolean isActiveManagedBackendInteriorPosition(ServerLevel level, BlockPos pos) {
		RuntimeMicrospace runtime = findRuntimeForBackendChunk(level, pos);
		return runtime != null && runtime.activeHost != null && runtime.containsInterior(pos);
	}

	/**
	 * Captures an item entity inside a backend envelope by queuing a copy of its stack for the
	 * host to drop. It returns true for any owned position, even with an empty stack, and false
	 * when no runtime owns the position.
	 */
	public static boolean queueBackendItemEntity(ServerLevel level, ItemEntity entity) {
		RuntimeMicrospace runtime = findRuntimeForBackendChunk(level, entity.blockPosition());
		if (runtime == null) {
			return false;
		}
		ItemStack stack = entity.getItem();
		if (!stack.isEmpty()) {
			// The list has its own lock, so entities can be queued without taking the registry
			// lock.
			synchronized (runtime.pendingItemEjections) {
				runtime.pendingItemEjections.add(stack.copy());
			}
		}
		return true;
	}

	/**
	 * Drops the queued items at the host's position. It does nothing unless the host is the
	 * runtime's current active host, so a stale host cannot take another host's items.
	 */
	public static void flushPendingItemEjections(PrecisionSpaceBlockEntity host) {
		if (!(host.getLevel() instanceof ServerLevel level)) {
			return;
		}
		RuntimeMicrospace runtime;
		synchronized (RUNTIMES) {
			Map<UUID, RuntimeMicrospace> byId = RUNTIMES.get(level);
			runtime = byId == null ? null : byId.get(host.getMicrospaceId());
		}
		if (runtime == null || runtime.activeHost != host) {
			return;
		}
		List<ItemStack> pending;
		synchronized (runtime.pendingItemEjections) {
			if (runtime.pendingItemEjections.isEmpty()) {
				return;
			}
			// The queue is copied and cleared under its lock, and the items are spawned after it
			// is released.
			pending = List.copyOf(runtime.pendingItemEjections);
			runtime.pendingItemEjections.clear();
		}
		BlockPos visiblePos = host.getBlockPos();
		for (ItemStack stack : pending) {
			if (!stack.isEmpty()) {
				Block.popResource(level, visiblePos, stack);
			}
		}
	}

	/**
	 * Converts block X and Z to chunk coordinates with a shift by 4, finds that chunk's bucket,
	 * and lets the bucket pick the runtime by Y and confirm the envelope.
	 */
	private static RuntimeMicrospace findRuntimeForBackendChunk(ServerLevel level, BlockPos pos) {
		int chunkX = pos.getX() >> 4;
		int chunkZ = pos.getZ() >> 4;
		// Lookups take the same lock that guards registry mutations.
		synchronized (RUNTIMES) {
			Map<Long, ChunkRuntimeBucket> byChunk = RUNTIMES_BY_CHUNK.get(level);
			ChunkRuntimeBucket bucket = byChunk == null ? null : byChunk.get(runtimeChunkKey(chunkX, chunkZ));
			return bucket == null ? null : bucket.findOwner(pos);
		}
	}

	/**
	 * The caller must hold the RUNTIMES lock. Adding the same runtime again leaves the bucket
	 * unchanged.
	 */
	private static void registerRuntimeByChunk(ServerLevel level, RuntimeMicrospace runtime) {
		Map<Long, ChunkRuntimeBucket> byChunk = RUNTIMES_BY_CHUNK.computeIfAbsent(level, ignored -> new HashMap<>());
		long key = runtimeChunkKey(runtime.chunkX, runtime.chunkZ);
		byChunk.computeIfAbsent(key, ChunkRuntimeBucket::new).add(runtime);
	}

	/**
	 * The caller must hold the RUNTIMES lock. An emptied bucket is removed from its chunk map, and
	 * an empty chunk map is removed from its level.
	 */
	private static void unregisterRuntimeByChunk(ServerLevel level, RuntimeMicrospace runtime) {
		Map<Long, ChunkRuntimeBucket> byChunk = RUNTIMES_BY_CHUNK.get(level);
		if (byChunk == null) {
			return;
		}
		long key = runtimeChunkKey(runtime.chunkX, runtime.chunkZ);
		ChunkRuntimeBucket bucket = byChunk.get(key);
		if (bucket != null && bucket.remove(runtime)) {
			byChunk.remove(key);
		}
		if (byChunk.isEmpty()) {
			RUNTIMES_BY_CHUNK.remove(level);
		}
	}

	/**
	 * Packs chunk X into the low 32 bits and chunk Z into the high 32 bits. For example, X -1 and
	 * Z 2 give 0x00000002FFFFFFFF; masking X stops its sign extension from overwriting Z's bits.
	 */
	private static long runtimeChunkKey(int chunkX, int chunkZ) {
		return (chunkX & 0xFFFFFFFFL) | (((long) chunkZ) << 32);
	}

	/**
	 * Detaches a host whose block entity is going away without touching backend blocks, so the
	 * backend and its marker can be reused when the host returns; only link proxies and the chunk
	 * ticket are released.
	 */
	public static void release(PrecisionSpaceBlockEntity host) {
		if (!(host.getLevel() instanceof ServerLevel level)) {
			return;
		}
		RuntimeMicrospace runtime;
		synchronized (RUNTIMES) {
			Map<UUID, RuntimeMicrospace> byId = RUNTIMES.get(level);
			runtime = byId == null ? null : byId.remove(host.getMicrospaceId());
			if (runtime != null) {
				unregisterRuntimeByChunk(level, runtime);
			}
			if (byId != null && byId.isEmpty()) {
				RUNTIMES.remove(level);
			}
		}
		// Link proxies and the chunk ticket are released outside the registry lock.
		if (runtime != null) {
			clearRedstoneLinkProxies(level, runtime);
		}
		if (runtime != null) {
			releaseForceLoad(level, runtime);
		}
	}

	/**
	 * Permanently removes a backend. The snapshot is synced first so the host holds the final
	 * contents, then the interior, shell and marker are cleared, the ticket is released, and the
	 * runtime is removed from both registries.
	 */
	public static void destroy(PrecisionSpaceBlockEntity host) {
		if (!(host.getLevel() instanceof ServerLevel level)) {
			return;
		}
		RuntimeMicrospace runtime = ensureWithoutSync(host);
		if (runtime == null) {
			return;
		}
		syncAllFromBackend(host, runtime);
		clearRedstoneLinkProxies(level, runtime);
		clearRegion(level, runtime);
		clearBoundaryShell(level, runtime);
		level.setBlock(runtime.markerPosition(), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
		releaseForceLoad(level, runtime);
		synchronized (RUNTIMES) {
			Map<UUID, RuntimeMicrospace> byId = RUNTIMES.get(level);
			if (byId != null) {
				byId.remove(host.getMicrospaceId());
				if (byId.isEmpty()) {
					RUNTIMES.remove(level);
				}
			}
			unregisterRuntimeByChunk(level, runtime);
		}
	}

	/**
	 * Rotates the backend contents in place. Used during Sable disassembly, so the rotation
	 * is carried into the disassembled structure.
	 */
	public static boolean rotateForDisassembly(PrecisionSpaceBlockEntity host, Rotation rotation) {
		// Rotates the backend in four passes: save each cell, clear the interior, write the
		// rotated states, then reload the block entity data. NONE returns false without doing
		// anything.
		if (rotation == Rotation.NONE || !(host.getLevel() instanceof ServerLevel level)) {
			return false;
		}
		RuntimeMicrospace runtime = ensureWithoutSync(host);
		if (runtime == null) {
			return false;
		}
		// Rotation reads the live backend, so it must exist and match the snapshot before the
		// cells are read.
		if (!host.isBackendInitialized() || !backendMarkerPresent(level, runtime)) {
			initializeBackend(host, runtime);
		} else {
			syncAllFromBackend(host, runtime);
		}

		RotatedCell[] rotated = new RotatedCell[MicroPos.CELL_COUNT];
		for (int i = 0; i < MicroPos.CELL_COUNT; i++) {
			MicroPos oldMicroPos = MicroPos.fromIndex(i);
			BlockPos oldBackendPos = runtime.position(oldMicroPos);
			BlockState state = level.getBlockState(oldBackendPos);
			if (state.isAir()) {
				continue;
			}
			MicroPos newMicroPos = rotateMicroPos(oldMicroPos, rotation);
			BlockState rotatedState = state.rotate(rotation);
			CompoundTag blockEntityTag = null;
			BlockEntity blockEntity = level.getBlockEntity(oldBackendPos);
			if (blockEntity != null) {
				try {
					// Full metadata is saved and x, y and z are rewritten to the new position, so
					// the tag describes the block entity at its rotated cell.
					blockEntityTag = blockEntity.saveWithFullMetadata(level.registryAccess());
					BlockPos newBackendPos = runtime.position(newMicroPos);
					blockEntityTag.putInt("x", newBackendPos.getX());
					blockEntityTag.putInt("y", newBackendPos.getY());
					blockEntityTag.putInt("z", newBackendPos.getZ());
				} catch (Throwable throwable) {
					GaltaRia.LOGGER.warn(
							"Could not preserve BlockEntity {} while rotating microspace {}",
							blockEntity.getType(),
							host.getMicrospaceId(),
							throwable
					);
					blockEntityTag = null;
				}
				if (blockEntityTag != null) {
					// The contents now live in the saved tag; empty the old entity so nothing
					// is dropped or rolled from a loot table when it is removed.
					if (blockEntity instanceof RandomizableContainer container) {
						container.setLootTable(null);
					}
					Clearable.tryClear(blockEntity);
				}
			}
			// Stored at the rotated index, so the second and third passes can walk the array in
			// plain index order.
			rotated[newMicroPos.index()] = new RotatedCell(rotatedState, blockEntityTag);
		}

		// Write straight into the chunk without neighbour updates; finalizeSubLevelRelocation
		// notifies the blocks afterwards.
		LevelChunk backendChunk = level.getChunkAt(runtime.base);
		BlockState air = Blocks.AIR.defaultBlockState();
		for (int i = 0; i < MicroPos.CELL_COUNT; i++) {
			BlockPos oldBackendPos = runtime.position(MicroPos.fromIndex(i));
			if (!backendChunk.getBlockState(oldBackendPos).isAir()) {
				backendChunk.setBlockState(oldBackendPos, air, true);
			}
		}
		// Clearing the shell between the remove and place passes drops bridges that pointed at the
		// old cell layout, and leaves boundarySupportMask at 0.
		clearBoundaryShell(level, runtime);
		for (int i = 0; i < rotated.length; i++) {
			RotatedCell cell = rotated[i];
			if (cell == null || cell.state().isAir()) {
				continue;
			}
			BlockPos newBackendPos = runtime.position(MicroPos.fromIndex(i));
			backendChunk.setBlockState(newBackendPos, cell.state(), true);
		}
		// Block entity data is loaded only after every rotated state is in place, because
		// setBlockState creates the new block entities that receive it.
		for (int i = 0; i < rotated.length; i++) {
			RotatedCell cell = rotated[i];
			if (cell == null || cell.blockEntityTag() == null) {
				continue;
			}
			BlockPos newBackendPos = runtime.position(MicroPos.fromIndex(i));
			BlockEntity newBlockEntity = level.getBlockEntity(newBackendPos);
			if (newBlockEntity != null) {
				try {
					newBlockEntity.loadWithComponents(cell.blockEntityTag().copy(), level.registryAccess());
					newBlockEntity.setChanged();
				} catch (Throwable throwable) {
					GaltaRia.LOGGER.warn(
							"Could not restore rotated BlockEntity {} in microspace {} at {}",
							newBlockEntity.getType(),
							host.getMicrospaceId(),
							newBackendPos,
							throwable
					);
				}
			}
		}

		// A mask of -1 makes the next refreshBoundarySupport seal every face again; the pending
		// flag lets finalizeSubLevelRelocation run exactly once after the move.
		runtime.boundarySupportMask = -1;
		runtime.pendingRelocationFinalize = true;
		syncAllFromBackend(host, runtime);
		GaltaRia.LOGGER.info(
				"Atomically rotated microspace {} by {} during Sable disassembly",
				host.getMicrospaceId(),
				rotation
		);
		return true;
	}

	/**
	 * Completes a rotation by notifying each non-air interior block as if it had just replaced
	 * air, through Sable's helper with the flags and limit shown, then clears the pending flag and
	 * syncs. It does nothing unless rotateForDisassembly set the flag.
	 */
	public static void finalizeSubLevelRelocation(PrecisionSpaceBlockEntity host) {
		if (!(host.getLevel() instanceof ServerLevel level)) {
			return;
		}
		RuntimeMicrospace runtime = ensureWithoutSync(host);
		if (runtime == null || !runtime.pendingRelocationFinalize) {
			return;
		}
		refreshBoundarySupport(host, runtime);
		BlockState air = Blocks.AIR.defaultBlockState();
		for (int i = 0; i < MicroPos.CELL_COUNT; i++) {
			BlockPos pos = runtime.position(MicroPos.fromIndex(i));
			BlockState state = level.getBlockState(pos);
			if (state.isAir()) {
				continue;
			}
			LevelChunk chunk = level.getChunkAt(pos);
			try {
				SubLevelAssemblyHelper.markAndNotifyBlock(level, pos, chunk, air, state, Block.UPDATE_ALL, 512);
			} catch (Throwable throwable) {
				GaltaRia.LOGGER.warn(
						"Could not finalize relocated microblock {} in microspace {} at {}",
						state,
						host.getMicrospaceId(),
						pos,
						throwable
				);
			}
		}
		runtime.pendingRelocationFinalize = false;
		syncAllFromBackend(host, runtime);
		GaltaRia.LOGGER.info("Finalized atomic Sable relocation for microspace {}", host.getMicrospaceId());
	}

	/**
	 * Rotates cell coordinates about the vertical axis of the cube, with 6 as the far edge. For
	 * example, CLOCKWISE_90 sends (0, y, 0) to (6, y, 0), and (6, y, 0) to (6, y, 6); Y never
	 * changes.
	 */
	private static MicroPos rotateMicroPos(MicroPos pos, Rotation rotation) {
		int edge = 6;
		return switch (rotation) {
			case NONE -> pos;
			case CLOCKWISE_90 -> new MicroPos(edge - pos.z(), pos.y(), pos.x());
			case CLOCKWISE_180 -> new MicroPos(edge - pos.x(), pos.y(), edge - pos.z());
			case COUNTERCLOCKWISE_90 -> new MicroPos(pos.z(), pos.y(), edge - pos.x());
		};
	}

	private record RotatedCell(BlockState state, CompoundTag blockEntityTag) {
	}

	/**
	 * Drives the forward kinetic bridge on one boundary face. The target cell is the nearest
	 * boundary cell on that face with a shaft towards it.
	 */
	public static KineticBridgeStatus driveKineticBridge(
			PrecisionSpaceBlockEntity host,
			Direction hostToCouplerFace,
			float signedTheoreticalSpeed,
			float normalCapacityActual
	) {
		// Each failure path reports the target cell it found, or -1 when none, so callers can
		// still show which cell the face points at.
		if (!(host.getLevel() instanceof ServerLevel level)) {
			return KineticBridgeStatus.inactive(-1);
		}
		RuntimeMicrospace runtime = ensureWithoutSync(host);
		if (runtime == null) {
			return KineticBridgeStatus.inactive(-1);
		}
		if (!host.isBackendInitialized() || !backendMarkerPresent(level, runtime)) {
			initializeBackend(host, runtime);
		}
		// Removes bridges on faces whose coupler was taken away before a new bridge is placed on
		// this face.
		refreshBoundarySupport(host, runtime);

		BridgeCandidate target = findBoundaryKineticTarget(level, runtime, hostToCouplerFace);
		// A speed below 1.0e-4 counts as stopped: the bridge is removed rather than left as a
		// zero-speed source.
		if (target == null || Math.abs(signedTheoreticalSpeed) < 1.0e-4f) {
			clearKineticBridgeFace(level, runtime, hostToCouplerFace, null);
			return KineticBridgeStatus.inactive(target == null ? -1 : target.microPos.index());
		}

		MicroKineticBridgeBlockEntity bridge = ensureKineticBridge(level, runtime, host, hostToCouplerFace, target);
		if (bridge == null) {
			return KineticBridgeStatus.inactive(target.microPos.index());
		}
		// A negative capacity is clamped to zero before it is handed to the bridge.
		bridge.setForwardTransfer(signedTheoreticalSpeed, Math.max(0.0f, normalCapacityActual), true);
		// The breakdown only comes from the bridge's network when it has joined one; otherwise an
		// empty breakdown is reported.
		CapacityBreakdown breakdown = bridge.hasNetwork()
				? NativeMicroSourceScaling.inspectNetwork(bridge.getOrCreateNetwork())
				: CapacityBreakdown.EMPTY;
		return new KineticBridgeStatus(
				target.microPos.index(),
				true,
				bridge.getNetworkStressActual(),
				breakdown.totalEffectiveCapacity(),
				bridge.isNetworkOverstressed(),
				breakdown
		);
	}

	public record KineticBridgeStatus(
			int microCell,
			boolean active,
			float stressActual,
			float capacityActual,
			boolean overstressed,
			CapacityBreakdown capacityBreakdown
	) {
		public static KineticBridgeStatus inactive(int microCell) {
			return new KineticBridgeStatus(microCell, false, 0.0f, 0.0f, false, CapacityBreakdown.EMPTY);
		}
	}

	/**
	 * Reports the face's kinetic target cell, its network id (Long.MIN_VALUE when it has none),
	 * its theoretical speed, and whether its network has a turning source. Unlike the drive
	 * methods, it never places or removes a bridge.
	 */
	public static BoundaryKineticTargetStatus inspectBoundaryKineticTarget(
			PrecisionSpaceBlockEntity host,
			Direction hostToCouplerFace,
			boolean excludeBridgeOnThisFace
	) {
		if (!(host.getLevel() instanceof ServerLevel level)) {
			return BoundaryKineticTargetStatus.missing();
		}
		RuntimeMicrospace runtime = ensureWithoutSync(host);
		if (runtime == null) {
			return BoundaryKineticTargetStatus.missing();
		}
		if (!host.isBackendInitialized() || !backendMarkerPresent(level, runtime)) {
			initializeBackend(host, runtime);
		}
		refreshBoundarySupport(host, runtime);
		BridgeCandidate target = findBoundaryKineticTarget(level, runtime, hostToCouplerFace);
		if (target == null) {
			return BoundaryKineticTargetStatus.missing();
		}
		BlockEntity targetEntity = level.getBlockEntity(target.backendPos);
		if (targetEntity instanceof KineticBlockEntity kinetic) {
			long networkId = kinetic.network == null ? Long.MIN_VALUE : kinetic.network;
			float speed = kinetic.getTheoreticalSpeed();
			boolean hasExportSource = false;
			if (kinetic.hasNetwork()) {
				try {
					KineticNetwork network = kinetic.getOrCreateNetwork();
					// The face's own bridge sits one block outward from the target cell, which is
					// the only position it is recognized by.
					BlockPos ownBridgePos = target.backendPos.relative(hostToCouplerFace);
					for (KineticBlockEntity source : network.sources.keySet()) {
						if (Math.abs(source.getGeneratedSpeed()) < 1.0e-4f) {
							continue;
						}
						// Optionally ignore this face's own bridge as a source.
						if (excludeBridgeOnThisFace
								&& source instanceof MicroKineticBridgeBlockEntity
								&& source.getBlockPos().equals(ownBridgePos)) {
							continue;
						}
						hasExportSource = true;
						break;
					}
				} catch (Throwable throwable) {
					GaltaRia.LOGGER.debug(
							"Could not inspect boundary kinetic network for {} face {}",
							host.getMicrospaceId(),
							hostToCouplerFace,
							throwable
					);
				}
			}
			return new BoundaryKineticTargetStatus(target.microPos.index(), networkId, speed, hasExportSource);
		}
		return new BoundaryKineticTargetStatus(target.microPos.index(), Long.MIN_VALUE, 0.0f, false);
	}

	public record BoundaryKineticTargetStatus(
			int microCell,
			long networkId,
			float signedTheoreticalSpeed,
			boolean hasExportSource
	) {
		public static BoundaryKineticTargetStatus missing() {
			return new BoundaryKineticTargetStatus(-1, Long.MIN_VALUE, 0.0f, false);
		}
	}

	/**
	 * Drives the reverse kinetic bridge on one boundary face: the outside load is mirrored onto
	 * the micro network, and the capacity left over for export is reported.
	 */
	public static ReverseKineticBridgeStatus driveReverseKineticBridge(
			PrecisionSpaceBlockEntity host,
			Direction hostToCouplerFace,
			float normalLoadActual
	) {
		if (!(host.getLevel() instanceof ServerLevel level)) {
			return ReverseKineticBridgeStatus.inactive(-1);
		}
		RuntimeMicrospace runtime = ensureWithoutSync(host);
		if (runtime == null) {
			return ReverseKineticBridgeStatus.inactive(-1);
		}
		if (!host.isBackendInitialized() || !backendMarkerPresent(level, runtime)) {
			initializeBackend(host, runtime);
		}
		refreshBoundarySupport(host, runtime);

		BridgeCandidate target = findBoundaryKineticTarget(level, runtime, hostToCouplerFace);
		if (target == null) {
			clearKineticBridgeFace(level, runtime, hostToCouplerFace, null);
			return ReverseKineticBridgeStatus.inactive(-1);
		}
		BlockEntity targetEntity = level.getBlockEntity(target.backendPos);
		if (!(targetEntity instanceof KineticBlockEntity targetKinetic)) {
			clearKineticBridgeFace(level, runtime, hostToCouplerFace, null);
			return ReverseKineticBridgeStatus.inactive(target.microPos.index());
		}
		// The bridge is first loaded using the target's speed from before the load, because
		// placing the bridge or changing its load can change that speed.
		float referenceSpeed = targetKinetic.getTheoreticalSpeed();
		MicroKineticBridgeBlockEntity bridge = ensureKineticBridge(level, runtime, host, hostToCouplerFace, target);
		if (bridge == null) {
			return ReverseKineticBridgeStatus.inactive(target.microPos.index());
		}

		bridge.setReverseLoad(referenceSpeed, Math.max(0.0f, normalLoadActual));
		// Re-read the target after the load change and apply the load again with its
		// current speed.
		targetEntity = level.getBlockEntity(target.backendPos);
		// After the load is applied the target must still be on a turning network; otherwise the
		// bridge is removed.
		if (!(targetEntity instanceof KineticBlockEntity refreshedTarget) || !refreshedTarget.hasNetwork()
				|| Math.abs(refreshedTarget.getTheoreticalSpeed()) < 1.0e-4f) {
			clearKineticBridgeFace(level, runtime, hostToCouplerFace, null);
			return ReverseKineticBridgeStatus.inactive(target.microPos.index());
		}
		bridge.setReverseLoad(refreshedTarget.getTheoreticalSpeed(), Math.max(0.0f, normalLoadActual));

		KineticNetwork network;
		try {
			network = refreshedTarget.getOrCreateNetwork();
		} catch (Throwable throwable) {
			GaltaRia.LOGGER.debug("Could not inspect reverse micro kinetic network for {}", host.getMicrospaceId(), throwable);
			clearKineticBridgeFace(level, runtime, hostToCouplerFace, null);
			return ReverseKineticBridgeStatus.inactive(target.microPos.index());
		}
		// Reverse import needs a rooted source other than this bridge: a native source, or an
		// imported forward bridge that is itself rooted.
		boolean hasRootedExportSource = false;
		// The bridge itself and stopped sources are skipped, so a reverse bridge cannot count
		// itself as the root of its own network.
		for (KineticBlockEntity source : network.sources.keySet()) {
			if (source == bridge || Math.abs(source.getGeneratedSpeed()) < 1.0e-4f) {
				continue;
			}
			SourceKind kind = NativeMicroSourceScaling.classify(source);
			if (kind == SourceKind.NATIVE) {
				hasRootedExportSource = true;
				break;
			}
			if (kind == SourceKind.IMPORTED && source instanceof MicroKineticBridgeBlockEntity imported
					&& imported.isForwardTransferRooted()) {
				hasRootedExportSource = true;
				break;
			}
		}
		if (!hasRootedExportSource) {
			clearKineticBridgeFace(level, runtime, hostToCouplerFace, null);
			return ReverseKineticBridgeStatus.inactive(target.microPos.index());
		}
		// The network's total stress, clamped to zero or more, and its effective capacity as
		// scaled by NativeMicroSourceScaling.
		float totalStress = Math.max(0.0f, network.calculateStress());
		CapacityBreakdown breakdown = NativeMicroSourceScaling.inspectNetwork(network);
		float totalCapacity = breakdown.totalEffectiveCapacity();
		// Stress beyond the mirrored outside load is local micro stress; only the capacity it
		// leaves over is exportable.
		float mirroredNormalLoad = Math.max(0.0f, bridge.getTargetStressActual());
		// For example, a total stress of 48 with a mirrored load of 32 leaves 16 of local micro
		// stress, which exportableCapacity then sets against the total capacity.
		float localMicroStress = Math.max(0.0f, totalStress - mirroredNormalLoad);
		float exportableCapacity = NativeMicroSourceScalingMath.exportableCapacity(totalCapacity, localMicroStress);
		return new ReverseKineticBridgeStatus(
				target.microPos.index(),
				true,
				refreshedTarget.getTheoreticalSpeed(),
				totalStress,
				totalCapacity,
				localMicroStress,
				exportableCapacity,
				refreshedTarget.isOverStressed(),
				true,
				breakdown
		);
	}

	public record ReverseKineticBridgeStatus(
			int microCell,
			boolean active,
			float signedTheoreticalSpeed,
			float stressActual,
			float capacityActual,
			float localStressActual,
			float exportableCapacityActual,
			boolean overstressed,
			boolean rootedExportSource,
			CapacityBreakdown capacityBreakdown
	) {
		public static ReverseKineticBridgeStatus inactive(int microCell) {
			return new ReverseKineticBridgeStatus(
					microCell,
					false,
					0.0f,
					0.0f,
					0.0f,
					0.0f,
					0.0f,
					false,
					false,
					CapacityBreakdown.EMPTY
			);
		}
	}

	/**
	 * Places or reuses the kinetic bridge in the shell one step outward from the target cell.
	 * Other bridges on the face are removed first, and the block is rewritten only when it is
	 * missing or on the wrong axis, so a matching bridge keeps its block entity.
	 */
	private static MicroKineticBridgeBlockEntity ensureKineticBridge(
			ServerLevel level,
			RuntimeMicrospace runtime,
			PrecisionSpaceBlockEntity host,
			Direction hostToCouplerFace,
			BridgeCandidate target
	) {
		BlockPos bridgePos = target.backendPos.relative(hostToCouplerFace);
		clearKineticBridgeFace(level, runtime, hostToCouplerFace, bridgePos);
		BlockState desired = ModBlocks.MICRO_KINETIC_BRIDGE.get().defaultBlockState()
				.setValue(RotatedPillarKineticBlock.AXIS, hostToCouplerFace.getAxis());
		BlockState existing = level.getBlockState(bridgePos);
		if (!existing.is(ModBlocks.MICRO_KINETIC_BRIDGE.get())
				|| existing.getValue(RotatedPillarKineticBlock.AXIS) != hostToCouplerFace.getAxis()) {
			level.setBlock(bridgePos, desired, Block.UPDATE_ALL);
		}
		BlockEntity bridgeEntity = level.getBlockEntity(bridgePos);
		if (bridgeEntity instanceof MicroKineticBridgeBlockEntity bridge) {
			return bridge;
		}
		// Reached when the block could not be set, for example because the position holds a
		// different block entity; the caller then reports the face as inactive.
		GaltaRia.LOGGER.warn("Could not create kinetic bridge BE for microspace {} at {}", host.getMicrospaceId(), bridgePos);
		return null;
	}

	public static void clearKineticBridge(PrecisionSpaceBlockEntity host, Direction hostToCouplerFace) {
		if (!(host.getLevel() instanceof ServerLevel level)) {
			return;
		}
		RuntimeMicrospace runtime = ensureWithoutSync(host);
		if (runtime == null) {
			return;
		}
		clearKineticBridgeFace(level, runtime, hostToCouplerFace, null);
	}

	/**
	 * Returns the first boundary cell, in centre-out order, whose item capability on the outward
	 * side has at least one slot, or null when none does.
	 */
	public static BoundaryItemHandlerTarget findBoundaryItemHandler(PrecisionSpaceBlockEntity host, Direction outwardFace) {
		RuntimeMicrospace runtime = ensureWithoutSync(host);
		if (runtime == null || !(host.getLevel() instanceof ServerLevel level)) {
			return null;
		}
		for (int microCell : BOUNDARY_SEARCH_INDICES[outwardFace.ordinal()]) {
			BoundaryItemHandlerTarget target = queryBoundaryItemHandlerAtCell(level, runtime, outwardFace, microCell);
			if (target != null) {
				return target;
			}
		}
		return null;
	}

	/**
	 * Queries the item handler of one specific boundary cell on the given face.
	 */
	public static BoundaryItemHandlerTarget findBoundaryItemHandlerAtCell(
			PrecisionSpaceBlockEntity host,
			Direction outwardFace,
			int microCell
	) {
		// The index is checked before any runtime is looked up, so a bad index cannot force-load
		// or allocate a backend.
		if (!isCellOnBoundaryFace(microCell, outwardFace)) {
			return null;
		}
		RuntimeMicrospace runtime = ensureWithoutSync(host);
		if (runtime == null || !(host.getLevel() instanceof ServerLevel level)) {
			return null;
		}
		return queryBoundaryItemHandlerAtCell(level, runtime, outwardFace, microCell);
	}

	private static BoundaryItemHandlerTarget queryBoundaryItemHandlerAtCell(
			ServerLevel level,
			RuntimeMicrospace runtime,
			Direction outwardFace,
			int microCell
	) {
		// Exceptions from the capability lookup are logged, and the cell is treated as having no
		// handler.
		BlockPos backendPos = runtime.position(microCell);
		BlockState state = level.getBlockState(backendPos);
		if (state.isAir()) {
			return null;
		}
		try {
			BlockEntity blockEntity = state.hasBlockEntity() ? level.getBlockEntity(backendPos) : null;
			IItemHandler handler = level.getCapability(Capabilities.ItemHandler.BLOCK, backendPos, state, blockEntity, outwardFace);
			if (handler == null || handler.getSlots() <= 0) {
				return null;
			}
			return new BoundaryItemHandlerTarget(microCell, backendPos, blockEntity, outwardFace, handler);
		} catch (Throwable throwable) {
			GaltaRia.LOGGER.debug("Could not inspect boundary micro item capability for {} at {}", state, backendPos, throwable);
			return null;
		}
	}

	public record BoundaryItemHandlerTarget(
			int microCell,
			BlockPos backendPos,
			@Nullable BlockEntity blockEntity,
			Direction accessSide,
			IItemHandler handler
	) {
	}

	/**
	 * Fluid targets come in order: a bridge on the face that still holds fluid, then the first
	 * boundary cell with a direct handler or a pipe facing outward. When nothing matches, the
	 * face's empty fluid bridges are removed.
	 */
	public static BoundaryFluidHandlerTarget findBoundaryFluidHandler(PrecisionSpaceBlockEntity host, Direction outwardFace) {
		RuntimeMicrospace runtime = ensureWithoutSync(host);
		if (runtime == null || !(host.getLevel() instanceof ServerLevel level)) {
			return null;
		}
		BoundaryFluidHandlerTarget bufferedBridge = findBufferedFluidBridge(level, runtime, outwardFace);
		if (bufferedBridge != null) {
			return bufferedBridge;
		}
		for (int microCell : BOUNDARY_SEARCH_INDICES[outwardFace.ordinal()]) {
			BoundaryFluidHandlerTarget target = queryBoundaryFluidHandlerAtCell(level, runtime, outwardFace, microCell);
			if (target != null) {
				return target;
			}
		}
		clearFluidBridgeFace(level, runtime, outwardFace, null);
		return null;
	}

	/**
	 * Queries the fluid interface of one specific boundary cell on the given face.
	 */
	public static BoundaryFluidHandlerTarget findBoundaryFluidHandlerAtCell(
			PrecisionSpaceBlockEntity host,
			Direction outwardFace,
			int microCell
	) {
		if (!isCellOnBoundaryFace(microCell, outwardFace)) {
			return null;
		}
		RuntimeMicrospace runtime = ensureWithoutSync(host);
		if (runtime == null || !(host.getLevel() instanceof ServerLevel level)) {
			return null;
		}
		return queryBoundaryFluidHandlerAtCell(level, runtime, outwardFace, microCell);
	}

	private static BoundaryFluidHandlerTarget queryBoundaryFluidHandlerAtCell(
			ServerLevel level,
			RuntimeMicrospace runtime,
			Direction outwardFace,
			int microCell
	) {
		BlockPos backendPos = runtime.position(microCell);
		BlockState state = level.getBlockState(backendPos);
		BlockPos bridgePos = backendPos.relative(outwardFace);
		// Any existing bridge in front of this cell is looked up without requiring contents, so
		// both branches below can use it.
		BoundaryFluidHandlerTarget existingBridge = fluidBridgeTargetAt(level, runtime, outwardFace, microCell, bridgePos, false);
		// A bridge that still holds fluid is returned first so it can be drained, whatever
		// now occupies the cell.
		if (existingBridge != null
				&& existingBridge.blockEntity() instanceof MicroFluidBridgeBlockEntity bridge
				&& !bridge.isBufferEmpty()) {
			return existingBridge;
		}
		if (state.isAir()) {
			return null;
		}

		try {
			BlockEntity blockEntity = state.hasBlockEntity() ? level.getBlockEntity(backendPos) : null;
			IFluidHandler direct = level.getCapability(
					Capabilities.FluidHandler.BLOCK,
					backendPos,
					state,
					blockEntity,
					outwardFace
			);
			// Only a handler with at least one tank counts as direct.
			if (direct != null && direct.getTanks() > 0) {
				// A direct fluid handler wins; no bridge is needed on this face.
				clearFluidBridgeFace(level, runtime, outwardFace, null);
				return new BoundaryFluidHandlerTarget(microCell, backendPos, blockEntity, outwardFace, direct);
			}

			// Pipes have no direct fluid handler; they are reached through a bridge block in the
			// shell that buffers the transferred fluid.
			FluidTransportBehaviour transport = BlockEntityBehaviour.get(level, backendPos, FluidTransportBehaviour.TYPE);
			if (transport == null || !transport.canHaveFlowToward(state, outwardFace)) {
				return null;
			}
			// Returns null when another bridge on the same face still holds fluid, so a face never
			// gets a second bridge while one is still buffered.
			MicroFluidBridgeBlockEntity bridge = ensureFluidBridge(level, runtime, outwardFace, microCell, bridgePos);
			if (bridge == null) {
				return null;
			}
			IFluidHandler handler = bridge.getFluidHandler(outwardFace.getOpposite());
			if (handler == null) {
				return null;
			}
			// The target points at the bridge's position and its inward side, not at the pipe
			// cell.
			return new BoundaryFluidHandlerTarget(microCell, bridgePos, bridge, outwardFace.getOpposite(), handler);
		} catch (Throwable throwable) {
			GaltaRia.LOGGER.debug("Could not inspect boundary micro fluid interface for {} at {}", state, backendPos, throwable);
			return null;
		}
	}

	/**
	 * Finds a bridge on the face that still holds fluid, so its buffer is served before
	 * any cell is queried afresh.
	 */
	private static BoundaryFluidHandlerTarget findBufferedFluidBridge(
			ServerLevel level,
			RuntimeMicrospace runtime,
			Direction outwardFace
	) {
		// Walks the face in centre-out order and stops at the first bridge with a non-empty
		// buffer.
		for (int microCell : BOUNDARY_SEARCH_INDICES[outwardFace.ordinal()]) {
			BlockPos bridgePos = runtime.position(microCell).relative(outwardFace);
			BoundaryFluidHandlerTarget target = fluidBridgeTargetAt(level, runtime, outwardFace, microCell, bridgePos, true);
			if (target != null) {
				return target;
			}
		}
		return null;
	}

	/**
	 * Returns a target for the fluid bridge at bridgePos, or null if there is no bridge block, no
	 * bridge block entity, no handler, or, when requireContents is set, an empty buffer.
	 */
	private static BoundaryFluidHandlerTarget fluidBridgeTargetAt(
			ServerLevel level,
			RuntimeMicrospace runtime,
			Direction outwardFace,
			int microCell,
			BlockPos bridgePos,
			boolean requireContents
	) {
		BlockState bridgeState = level.getBlockState(bridgePos);
		if (!bridgeState.is(ModBlocks.MICRO_FLUID_BRIDGE.get())) {
			return null;
		}
		if (level.getBlockEntity(bridgePos) instanceof MicroFluidBridgeBlockEntity bridge) {
			if (requireContents && bridge.isBufferEmpty()) {
				return null;
			}
			Direction inward = outwardFace.getOpposite();
			IFluidHandler handler = bridge.getFluidHandler(inward);
			return handler == null
					? null
					: new BoundaryFluidHandlerTarget(microCell, bridgePos, bridge, inward, handler);
		}
		return null;
	}

	private static MicroFluidBridgeBlockEntity ensureFluidBridge(
			ServerLevel level,
			RuntimeMicrospace runtime,
			Direction outwardFace,
			int microCell,
			BlockPos bridgePos
	) {
		// Returns null when another bridge on the face still holds fluid; the face keeps serving
		// that bridge until it drains.
		if (!clearFluidBridgeFace(level, runtime, outwardFace, bridgePos)) {
			return null;
		}
		BlockState desired = ModBlocks.MICRO_FLUID_BRIDGE.get().defaultBlockState()
				.setValue(MicroFluidBridgeBlock.FACING, outwardFace.getOpposite());
		BlockState existing = level.getBlockState(bridgePos);
		// The desired state includes FACING pointing inward, so an existing bridge in the wrong
		// orientation is replaced as well.
		if (!existing.equals(desired)) {
			level.setBlock(bridgePos, desired, Block.UPDATE_ALL);
			BlockPos interiorPos = runtime.position(microCell);
			// Notify around both the bridge and the interior cell so connected pipes re-evaluate.
			level.updateNeighborsAt(bridgePos, desired.getBlock());
			level.updateNeighborsAt(interiorPos, desired.getBlock());
		}
		return level.getBlockEntity(bridgePos) instanceof MicroFluidBridgeBlockEntity bridge ? bridge : null;
	}

	/**
	 * Replaces every empty fluid bridge on the face, other than keep, with a barrier; returns
	 * false if any bridge had to be left because it still held fluid.
	 */
	private static boolean clearFluidBridgeFace(
			ServerLevel level,
			RuntimeMicrospace runtime,
			Direction face,
			BlockPos keep
	) {
		boolean clearSucceeded = true;
		for (int pair = 0; pair < 49; pair++) {
			BlockPos shellPos = runtime.shellPosition(face, pair);
			if (keep != null && keep.equals(shellPos)) {
				continue;
			}
			if (level.getBlockState(shellPos).is(ModBlocks.MICRO_FLUID_BRIDGE.get())) {
				if (level.getBlockEntity(shellPos) instanceof MicroFluidBridgeBlockEntity bridge && !bridge.isBufferEmpty()) {
					// A bridge that still holds fluid is kept, so its contents are not lost.
					clearSucceeded = false;
				} else {
					level.setBlock(shellPos, Blocks.BARRIER.defaultBlockState(), Block.UPDATE_ALL);
				}
			}
		}
		return clearSucceeded;
	}

	public static void clearFluidBridge(PrecisionSpaceBlockEntity host, Direction outwardFace) {
		RuntimeMicrospace runtime = ensureWithoutSync(host);
		if (runtime == null || !(host.getLevel() instanceof ServerLevel level)) {
			return;
		}
		clearFluidBridgeFace(level, runtime, outwardFace, null);
	}

	public record BoundaryFluidHandlerTarget(
			int microCell,
			BlockPos backendPos,
			@Nullable BlockEntity blockEntity,
			Direction accessSide,
			IFluidHandler handler
	) {
	}

	/**
	 * A cell is on a face when its coordinate along the face axis is at the face's edge. For
	 * example, EAST needs x == 6, and DOWN needs y == 0.
	 */
	private static boolean isCellOnBoundaryFace(int microCell, Direction outwardFace) {
		if (microCell < 0 || microCell >= MicroPos.CELL_COUNT) {
			return false;
		}
		MicroPos micro = MicroPos.fromIndex(microCell);
		int expected = outwardFace.getAxisDirection() == Direction.AxisDirection.POSITIVE ? 6 : 0;
		return switch (outwardFace.getAxis()) {
			case X -> micro.x() == expected;
			case Y -> micro.y() == expected;
			case Z -> micro.z() == expected;
		};
	}

	/**
	 * Scans the face in centre-out order. Redstone wire returns at once; otherwise the first
	 * signal source, and failing that the first non-air block, is chosen. An all-air face returns
	 * null.
	 */
	public static BoundaryRedstoneTarget findBoundaryRedstoneTarget(PrecisionSpaceBlockEntity host, Direction outwardFace) {
		RuntimeMicrospace runtime = ensureWithoutSync(host);
		if (runtime == null || !(host.getLevel() instanceof ServerLevel level)) {
			return null;
		}
		int nearestSignalCell = -1;
		BlockPos nearestSignalPos = null;
		int nearestNonAirCell = -1;
		BlockPos nearestNonAirPos = null;
		for (int microCell : BOUNDARY_SEARCH_INDICES[outwardFace.ordinal()]) {
			BlockPos backendPos = runtime.position(microCell);
			BlockState state = level.getBlockState(backendPos);
			if (state.isAir()) {
				continue;
			}
			// Redstone wire wins outright; otherwise the nearest signal source, then the
			// nearest other block.
			if (state.is(Blocks.REDSTONE_WIRE)) {
				return new BoundaryRedstoneTarget(microCell, backendPos);
			}
			if (state.isSignalSource()) {
				if (nearestSignalCell < 0) {
					nearestSignalCell = microCell;
					nearestSignalPos = backendPos;
				}
			} else if (nearestNonAirCell < 0) {
				nearestNonAirCell = microCell;
				nearestNonAirPos = backendPos;
			}
		}
		if (nearestSignalCell >= 0) {
			return new BoundaryRedstoneTarget(nearestSignalCell, nearestSignalPos);
		}
		return nearestNonAirCell >= 0 ? new BoundaryRedstoneTarget(nearestNonAirCell, nearestNonAirPos) : null;
	}

	public record BoundaryRedstoneTarget(int microCell, BlockPos backendPos) {
	}

	public static RedstoneBridgeStatus driveRedstoneBridge(
			PrecisionSpaceBlockEntity host,
			Direction outwardFace,
			int expectedMicroCell,
			int outputSignal
	) {
		// The target is searched again on each call, so the bridge follows the face's contents as
		// they change.
		RuntimeMicrospace runtime = ensureWithoutSync(host);
		if (runtime == null || !(host.getLevel() instanceof ServerLevel level)) {
			return RedstoneBridgeStatus.inactive();
		}
		refreshBoundarySupport(host, runtime);

		BoundaryRedstoneTarget target = findBoundaryRedstoneTarget(host, outwardFace);
		if (target == null) {
			clearRedstoneBridgeFace(level, runtime, outwardFace, null);
			return RedstoneBridgeStatus.inactive();
		}
		BlockPos bridgePos = target.backendPos().relative(outwardFace);
		// Removes any other redstone bridge on the face before this one is placed or updated.
		clearRedstoneBridgeFace(level, runtime, outwardFace, bridgePos);

		// The output is clamped to the redstone range, so 20 becomes 15 and -3 becomes 0, and it
		// is stored as the bridge's POWER property.
		int power = Mth.clamp(outputSignal, 0, 15);
		BlockState desired = ModBlocks.MICRO_REDSTONE_BRIDGE.get().defaultBlockState()
				.setValue(MicroRedstoneBridgeBlock.FACING, outwardFace.getOpposite())
				.setValue(MicroRedstoneBridgeBlock.POWER, power);
		BlockState existing = level.getBlockState(bridgePos);
		// The bridge is rewritten, and both the bridge and the target cell notified, only when its
		// state changes, so neighbours are not updated on every call.
		if (!existing.equals(desired)) {
			level.setBlock(bridgePos, desired, Block.UPDATE_ALL);
			level.updateNeighborsAt(bridgePos, desired.getBlock());
			level.updateNeighborsAt(target.backendPos(), desired.getBlock());
		}
		int input = 0;
		if (power == 0) {
			// The incoming signal is only read while the bridge is not driving an output.
			input = Mth.clamp(level.getBestNeighborSignal(bridgePos), 0, 15);
		}
		return new RedstoneBridgeStatus(target.microCell(), true, input, power);
	}

	public record RedstoneBridgeStatus(int microCell, boolean active, int inputSignal, int outputSignal) {
		public static RedstoneBridgeStatus inactive() {
			return new RedstoneBridgeStatus(-1, false, 0, 0);
		}
	}

	public static void clearRedstoneBridge(PrecisionSpaceBlockEntity host, Direction outwardFace) {
		if (!(host.getLevel() instanceof ServerLevel level)) {
			return;
		}
		RuntimeMicrospace runtime = ensureWithoutSync(host);
		if (runtime == null) {
			return;
		}
		clearRedstoneBridgeFace(level, runtime, outwardFace, null);
	}

	/**
	 * Returns the first boundary cell, in centre-out order, that holds a rotating block with a
	 * kinetic block entity and a shaft towards the outward face; a cell whose check throws is
	 * skipped.
	 */
	private static BridgeCandidate findBoundaryKineticTarget(ServerLevel level, RuntimeMicrospace runtime, Direction outwardFace) {
		for (int microCell : BOUNDARY_SEARCH_INDICES[outwardFace.ordinal()]) {
			BlockPos backendPos = runtime.position(microCell);
			BlockState state = level.getBlockState(backendPos);
			if (!(state.getBlock() instanceof IRotate rotate) || !(level.getBlockEntity(backendPos) instanceof KineticBlockEntity)) {
				continue;
			}
			try {
				if (rotate.hasShaftTowards(level, backendPos, state, outwardFace)) {
					return new BridgeCandidate(MicroPos.fromIndex(microCell), backendPos);
				}
			} catch (Throwable throwable) {
				GaltaRia.LOGGER.debug("Could not inspect micro kinetic connection for {} at {}", state, backendPos, throwable);
			}
		}
		return null;
	}

	/**
	 * Maps face coordinates (a, b) to a cell index using the same (a, b) layout as the shell
	 * positions, so shellPosition(face, pair) lies one step outward from this cell. For example,
	 * EAST with a = 3 and b = 3 gives 6 + 7 * (3 + 7 * 3) = 174, the cell (6, 3, 3).
	 */
	private static MicroPos boundaryMicroPos(Direction face, int a, int b) {
		int edge = face.getAxisDirection() == Direction.AxisDirection.POSITIVE ? 6 : 0;
		int index = switch (face.getAxis()) {
			case X -> edge + MicroPos.SCALE * (a + MicroPos.SCALE * b);
			case Y -> a + MicroPos.SCALE * (edge + MicroPos.SCALE * b);
			case Z -> a + MicroPos.SCALE * (b + MicroPos.SCALE * edge);
		};
		return MicroPos.fromIndex(index);
	}

	private static int[][] createBoundarySearchIndices() {
		int[][] indices = new int[DIRECTIONS.length][BOUNDARY_SEARCH_ORDER.length];
		for (Direction face : DIRECTIONS) {
			int[] faceIndices = indices[face.ordinal()];
			for (int i = 0; i < BOUNDARY_SEARCH_ORDER.length; i++) {
				int pair = BOUNDARY_SEARCH_ORDER[i];
				// Splits the search pair the same way as the RuntimeMicrospace constructor does
				// for shell positions.
				int a = pair / MicroPos.SCALE;
				int b = pair % MicroPos.SCALE;
				faceIndices[i] = boundaryMicroPos(face, a, b).index();
			}
		}
		return indices;
	}

	// Face cells sorted by distance from the face centre (stable insertion sort).
	private static int[] createBoundarySearchOrder() {
		// Ties keep ascending pair order, because the insertion only moves past strictly greater
		// scores.
		int[] order = new int[49];
		for (int i = 0; i < order.length; i++) {
			order[i] = i;
		}
		for (int i = 1; i < order.length; i++) {
			int key = order[i];
			int keyScore = boundaryDistanceScore(key);
			int j = i - 1;
			while (j >= 0 && boundaryDistanceScore(order[j]) > keyScore) {
				order[j + 1] = order[j];
				j--;
			}
			order[j + 1] = key;
		}
		return order;
	}

	/**
	 * Squared distance from the face centre (3, 3) in doubled coordinates, which keeps it an
	 * integer. For example, pair 24 (a = 3, b = 3) scores 0, pair 10 (a = 1, b = 3) scores 16, and
	 * pair 0 scores 72.
	 */
	private static int boundaryDistanceScore(int pair) {
		int a = pair / MicroPos.SCALE;
		int b = pair % MicroPos.SCALE;
		int da = (a * 2) - 6;
		int db = (b * 2) - 6;
		return (da * da) + (db * db);
	}

	/**
	 * Removes kinetic bridges on the face except at keep, leaving redstone bridges alone.
	 */
	private static void clearKineticBridgeFace(ServerLevel level, RuntimeMicrospace runtime, Direction face, BlockPos keep) {
		clearBridgeFace(level, runtime, face, keep, true, false);
	}

	/**
	 * Removes redstone bridges on the face except at keep, leaving kinetic bridges alone.
	 */
	private static void clearRedstoneBridgeFace(ServerLevel level, RuntimeMicrospace runtime, Direction face, BlockPos keep) {
		clearBridgeFace(level, runtime, face, keep, false, true);
	}

	private static void clearBridgeFace(
			ServerLevel level,
			RuntimeMicrospace runtime,
			Direction face,
			BlockPos keep,
			boolean clearKinetic,
			boolean clearRedstone
	) {
		int faceIndex = face.ordinal();
		// The whole 49-cell face is swept only while the bridge position is not yet known;
		// after that, only the cached position is touched.
		boolean scanKinetic = clearKinetic && !runtime.kineticBridgePositionKnown[faceIndex];
		boolean scanRedstone = clearRedstone && !runtime.redstoneBridgePositionKnown[faceIndex];
		// A removed bridge becomes a barrier on a sealed face and air otherwise.
		boolean supported = runtime.boundarySupportMask >= 0 && (runtime.boundarySupportMask & (1 << faceIndex)) != 0;
		BlockState replacement = supported
				? Blocks.BARRIER.defaultBlockState()
				: Blocks.AIR.defaultBlockState();

		// Fast path: once a face's bridge position is known, only that one position is checked and
		// replaced.
		if (clearKinetic && !scanKinetic) {
			BlockPos known = runtime.kineticBridgePositions[faceIndex];
			if (known != null
					&& (keep == null || !known.equals(keep))
					&& level.getBlockState(known).is(ModBlocks.MICRO_KINETIC_BRIDGE.get())) {
				level.setBlock(known, replacement, Block.UPDATE_ALL);
			}
			// After this call the face's only bridge of this kind is at keep, or there is none
			// when keep is null.
			runtime.kineticBridgePositions[faceIndex] = keep;
		}
		if (clearRedstone && !scanRedstone) {
			BlockPos known = runtime.redstoneBridgePositions[faceIndex];
			if (known != null
					&& (keep == null || !known.equals(keep))
					&& level.getBlockState(known).is(ModBlocks.MICRO_REDSTONE_BRIDGE.get())) {
				level.setBlock(known, replacement, Block.UPDATE_ALL);
			}
			runtime.redstoneBridgePositions[faceIndex] = keep;
		}
		if (!scanKinetic && !scanRedstone) {
			return;
		}

		// Full sweep of the face's 49 shell positions, run once per face and bridge kind until the
		// cache is known.
		for (int pair = 0; pair < 49; pair++) {
			BlockPos shellPos = runtime.shellPosition(face, pair);
			if (keep != null && keep.equals(shellPos)) {
				continue;
			}
			BlockState existing = level.getBlockState(shellPos);
			if ((scanKinetic && existing.is(ModBlocks.MICRO_KINETIC_BRIDGE.get()))
					|| (scanRedstone && existing.is(ModBlocks.MICRO_REDSTONE_BRIDGE.get()))) {
				level.setBlock(shellPos, replacement, Block.UPDATE_ALL);
			}
		}
		if (scanKinetic) {
			runtime.kineticBridgePositionKnown[faceIndex] = true;
			runtime.kineticBridgePositions[faceIndex] = keep;
		}
		if (scanRedstone) {
			runtime.redstoneBridgePositionKnown[faceIndex] = true;
			runtime.redstoneBridgePositions[faceIndex] = keep;
		}
	}

	private record BridgeCandidate(MicroPos microPos, BlockPos backendPos) {
	}

	/**
	 * Computes the backend base position through BackendLayout; createRuntime uses it too, so it
	 * is the position runtimes are actually built at.
	 */
	public static BlockPos debugBackendBase(Level level, UUID id, int layoutVersion, long allocationIndex) {
		return BackendLayout.base(level, id, layoutVersion, allocationIndex);
	}

	/**
	 * Offsets the backend base by the micro coordinates to give that cell's backend position.
	 */
	public static BlockPos debugBackendPosition(Level level, UUID id, int layoutVersion, long allocationIndex, MicroPos microPos) {
		return debugBackendBase(level, id, layoutVersion, allocationIndex)
				.offset(microPos.x(), microPos.y(), microPos.z());
	}

	/**
	 * Lighter form of ensure for bridges and queries: it registers, force-loads and queues a
	 * kinetic refresh, but does not build, sync or reseal the backend.
	 */
	private static RuntimeMicrospace ensureWithoutSync(PrecisionSpaceBlockEntity host) {
		if (!(host.getLevel() instanceof ServerLevel level)) {
			return null;
		}
		if (isServerStopping(level)) {
			// Do not allocate a new backend or chunk ticket after the stop event; the
			// shutdown cleanup has already released them.
			return null;
		}
		RuntimeMicrospace runtime;
		synchronized (RUNTIMES) {
			runtime = getOrCreateRuntime(level, host);
			registerRuntimeByChunk(level, runtime);
		}
		runtime.activeHost = host;
		forceLoad(level, runtime);
		requestKineticCapacityRefresh(level, runtime);
		return runtime;
	}

	/**
	 * Takes a chunk ticket at most once per runtime; runtimes in a bucket share the bucket's
	 * ticket, which is only requested when its first reference is taken.
	 */
	private static void forceLoad(ServerLevel level, RuntimeMicrospace runtime) {
		ChunkRuntimeBucket bucket = runtime.chunkBucket;
		if (bucket != null) {
			// Runtimes sharing a backend chunk share one ticket, owned by their bucket.
			if (bucket.acquireForceLoad(runtime)) {
				CHUNK_TICKETS.forceChunk(level, bucket.ticketOwner, runtime.chunkX, runtime.chunkZ, true, true);
			}
		} else if (!runtime.forceLoaded) {
			// Without a bucket the runtime's own id owns the ticket.
			CHUNK_TICKETS.forceChunk(level, runtime.id, runtime.chunkX, runtime.chunkZ, true, true);
			runtime.forceLoaded = true;
		}
		// Make sure the backend chunk is loaded right away.
		level.getChunkAt(runtime.base);
	}

	/**
	 * Returns true only when a ticket was actually removed. For a bucket this is when its last
	 * force-loaded runtime lets go; the bucket clears the runtime's forceLoaded flag itself.
	 */
	private static boolean releaseForceLoad(ServerLevel level, RuntimeMicrospace runtime) {
		if (!runtime.forceLoaded) {
			return false;
		}
		ChunkRuntimeBucket bucket = runtime.chunkBucket;
		if (bucket == null) {
			CHUNK_TICKETS.forceChunk(level, runtime.id, runtime.chunkX, runtime.chunkZ, false, true);
			runtime.forceLoaded = false;
			return true;
		}
		if (!bucket.releaseForceLoad(runtime)) {
			return false;
		}
		CHUNK_TICKETS.forceChunk(level, bucket.ticketOwner, runtime.chunkX, runtime.chunkZ, false, true);
		return true;
	}

	/**
	 * The caller must hold the RUNTIMES lock. An existing runtime for the id is reused; otherwise
	 * a backend allocation is taken and a new runtime is built and stored.
	 */
	private static RuntimeMicrospace getOrCreateRuntime(ServerLevel level, PrecisionSpaceBlockEntity host) {
		Map<UUID, RuntimeMicrospace> byId = RUNTIMES.computeIfAbsent(level, ignored -> new HashMap<>());
		UUID id = host.getMicrospaceId();
		RuntimeMicrospace existing = byId.get(id);
		if (existing != null) {
			return existing;
		}
		long allocationIndex = ensureBackendAllocation(level, host);
		RuntimeMicrospace created = createRuntime(level, id, host.getBackendLayoutVersion(), allocationIndex);
		byId.put(id, created);
		return created;
	}

	/**
	 * Hosts on the legacy layout get no allocation. A host without an index takes a new one from
	 * the level's saved data and stores it; a host that already has one reports it through
	 * reserveThrough instead of taking another.
	 */
	private static long ensureBackendAllocation(ServerLevel level, PrecisionSpaceBlockEntity host) {
		if (host.getBackendLayoutVersion() <= BackendLayout.LEGACY_LAYOUT) {
			return BackendLayout.UNALLOCATED;
		}
		BackendAllocationSavedData allocations = BackendAllocationSavedData.get(level);
		long allocationIndex = host.getBackendAllocationIndex();
		if (allocationIndex < 0L) {
			allocationIndex = allocations.allocate();
			host.assignBackendAllocation(allocationIndex);
		} else {
			allocations.reserveThrough(allocationIndex);
		}
		return allocationIndex;
	}

	private static RuntimeMicrospace createRuntime(ServerLevel level, UUID id, int layoutVersion, long allocationIndex) {
		BlockPos base = debugBackendBase(level, id, layoutVersion, allocationIndex);
		// The chunk coordinates come from the base with a shift by 4, and they key the runtime's
		// bucket and ticket.
		return new RuntimeMicrospace(id, base.getX() >> 4, base.getZ() >> 4, base);
	}

	/**
	 * Rebuilds the backend from the host snapshot in order: drop link proxies, clear the interior
	 * and shell, place the marker barrier, then write every non-air cell. A portable restore also
	 * loads saved block entity data and leaves neighbour notification to finalizePortableRestore.
	 */
	private static void initializeBackend(PrecisionSpaceBlockEntity host, RuntimeMicrospace runtime) {
		if (!(host.getLevel() instanceof ServerLevel level)) {
			return;
		}
		// A rebuilt backend forms new kinetic networks, so capacity has to be recalculated
		// afterwards.
		runtime.kineticCapacityRefreshNeeded = true;
		clearRedstoneLinkProxies(level, runtime);
		clearRegion(level, runtime);
		clearBoundaryShell(level, runtime);
		// The marker is what backendMarkerPresent checks, so later ensure calls sync instead of
		// rebuilding.
		level.setBlock(runtime.markerPosition(), Blocks.BARRIER.defaultBlockState(), Block.UPDATE_ALL);
		boolean portableRestore = host.isPortableRestorePending();
		LevelChunk backendChunk = level.getChunkAt(runtime.base);
		for (int i = 0; i < MicroPos.CELL_COUNT; i++) {
			BlockState state = host.getState(i);
			if (state.isAir()) {
				continue;
			}
			BlockPos backendPos = runtime.position(MicroPos.fromIndex(i));
			// A portable restore writes straight into the chunk without neighbour updates, so
			// blocks do not react before their block entity data is loaded.
			if (portableRestore) {
				backendChunk.setBlockState(backendPos, state, true);
			} else {
				level.setBlock(backendPos, state, Block.UPDATE_ALL);
			}
		}
		if (portableRestore) {
			for (int i = 0; i < MicroPos.CELL_COUNT; i++) {
				CompoundTag data = host.getBlockEntityData(i);
				if (data == null) {
					continue;
				}
				BlockPos backendPos = runtime.position(MicroPos.fromIndex(i));
				BlockEntity blockEntity = level.getBlockEntity(backendPos);
				if (blockEntity != null) {
					try {
						blockEntity.loadWithComponents(data, level.registryAccess());
						blockEntity.setChanged();
					} catch (Throwable throwable) {
						GaltaRia.LOGGER.warn(
								"Could not restore portable BlockEntity {} in microspace {} at {}",
								blockEntity.getType(),
								host.getMicrospaceId(),
								backendPos,
								throwable
						);
					}
				}
			}
			// The data now lives in the backend block entities; drop the host's copy.
			host.discardPortableRestoreBlockEntityData();
			host.finishPortableRestore();
			runtime.pendingPortableFinalize = true;
		}
		host.setBackendInitialized(true);
		// A normal rebuild syncs now; a portable restore waits until finalizePortableRestore has
		// notified the restored blocks.
		if (!portableRestore) {
			syncAllFromBackend(host, runtime);
		}
		GaltaRia.LOGGER.info(
				"Initialized microspace {} at backend chunk [{}, {}]{}",
				host.getMicrospaceId(),
				runtime.chunkX,
				runtime.chunkZ,
				portableRestore ? " from portable item" : ""
		);
	}

	/**
	 * Second half of a portable restore: notifies each non-air cell as if it had just replaced
	 * air, clears the pending flag, syncs, and then tells the host its client mirror can be used.
	 */
	private static void finalizePortableRestore(PrecisionSpaceBlockEntity host, RuntimeMicrospace runtime) {
		if (!(host.getLevel() instanceof ServerLevel level) || !runtime.pendingPortableFinalize) {
			return;
		}
		LevelChunk backendChunk = level.getChunkAt(runtime.base);
		BlockState air = Blocks.AIR.defaultBlockState();
		for (int i = 0; i < MicroPos.CELL_COUNT; i++) {
			BlockPos pos = runtime.position(MicroPos.fromIndex(i));
			BlockState state = level.getBlockState(pos);
			if (state.isAir()) {
				continue;
			}
			try {
				SubLevelAssemblyHelper.markAndNotifyBlock(level, pos, backendChunk, air, state,
						Block.UPDATE_ALL, 512);
			} catch (Throwable throwable) {
				GaltaRia.LOGGER.warn(
						"Could not finalize portable microblock {} in microspace {} at {}",
						state,
						host.getMicrospaceId(),
						pos,
						throwable
				);
			}
		}
		runtime.pendingPortableFinalize = false;
		syncAllFromBackend(host, runtime);
		host.markPortableClientMirrorSafe();
	}

	/**
	 * States are synced first because the kinetic and block entity passes read the host's snapshot
	 * states and cells. Link proxies do not add to the returned change flag.
	 */
	private static boolean syncAllFromBackend(PrecisionSpaceBlockEntity host, RuntimeMicrospace runtime) {
		boolean changed = syncStatesFromBackend(host, runtime);
		changed |= syncKineticsFromBackend(host, runtime);
		changed |= syncBlockEntitiesFromBackend(host, runtime);
		syncRedstoneLinkProxies(host, runtime);
		// Send the collected changes on to clients.
		host.flushClientDeltas();
		return changed;
	}

	/**
	 * Keeps exactly one link proxy per backend Redstone Link cell: a proxy is created and
	 * registered for a new link, an existing one is refreshed, and a proxy whose cell no longer
	 * holds a link is unregistered.
	 */
	private static void syncRedstoneLinkProxies(PrecisionSpaceBlockEntity host, RuntimeMicrospace runtime) {
		if (!(host.getLevel() instanceof ServerLevel level)) {
			return;
		}
		BitSet present = runtime.redstoneLinkPresent;
		present.clear();
		for (int i = host.nextBlockEntityCell(0); i >= 0; i = host.nextBlockEntityCell(i + 1)) {
			BlockPos backendPos = runtime.position(i);
			BlockEntity blockEntity = level.getBlockEntity(backendPos);
			if (!(blockEntity instanceof RedstoneLinkBlockEntity)) {
				continue;
			}
			LinkBehaviour link = BlockEntityBehaviour.get(blockEntity, LinkBehaviour.TYPE);
			if (link == null) {
				continue;
			}
			present.set(i);
			RedstoneLinkProxy proxy = runtime.redstoneLinkProxies.get(i);
			if (proxy == null) {
				proxy = new RedstoneLinkProxy(host, link);
				runtime.redstoneLinkProxies.put(i, proxy);
				proxy.register(level);
			} else {
				proxy.refresh(level, host, link);
			}
			// Receivers pull power from the network on each sync; transmitters only push when
			// their strength or position has changed.
			if (proxy.isListening()) {
				proxy.pullVisibleNetworkPower(level);
			} else {
				proxy.pushTransmittedPowerIfNeeded(level);
			}
		}
		Iterator<Map.Entry<Integer, RedstoneLinkProxy>> iterator = runtime.redstoneLinkProxies.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<Integer, RedstoneLinkProxy> entry = iterator.next();
			int microCell = entry.getKey();
			if (microCell < 0 || microCell >= MicroPos.CELL_COUNT || !present.get(microCell)) {
				entry.getValue().unregister(level);
				iterator.remove();
			}
		}
	}

	/**
	 * Resolves the host's position in the world, transformed through its Sable sub-level
	 * pose when it is inside one.
	 */
	private static BlockPos logicalHostPosition(PrecisionSpaceBlockEntity host) {
		Level level = host.getLevel();
		if (level == null) {
			return host.getBlockPos();
		}
		try {
			SubLevelAccess subLevel = SableCompanion.INSTANCE.getContaining(level, host.getBlockPos());
			if (subLevel != null) {
				// The centre of the host block is transformed through the sub-level's logical
				// pose, and the block containing the result is used, so link range is measured
				// where the sub-level actually sits.
				return BlockPos.containing(subLevel.logicalPose().transformPosition(Vec3.atCenterOf(host.getBlockPos())));
			}
		} catch (Throwable throwable) {
			GaltaRia.LOGGER.debug("Could not resolve logical Sable position for redstone proxy {}",
					host.getMicrospaceId(), throwable);
		}
		return host.getBlockPos();
	}

	private static void clearRedstoneLinkProxies(ServerLevel level, RuntimeMicrospace runtime) {
		for (RedstoneLinkProxy proxy : runtime.redstoneLinkProxies.values()) {
			proxy.unregister(level);
		}
		runtime.redstoneLinkProxies.clear();
	}

	/**
	 * Stands in for a backend Redstone Link in Create's link network, located at the host's
	 * logical position.
	 */
	private static final class RedstoneLinkProxy implements IRedstoneLinkable {
		private PrecisionSpaceBlockEntity host;
		private LinkBehaviour delegate;
		private Couple<RedstoneLinkNetworkHandler.Frequency> networkKey;
		private boolean listening;
		private boolean active = true;
		private boolean registered;
		/**
		 * The minimum int value cannot equal a real strength, so the first push after creation or
		 * reset always updates the network.
		 */
		private int lastTransmittedStrength = Integer.MIN_VALUE;
		/**
		 * Logical position last reported to the network; a change triggers a push for
		 * transmitters.
		 */
		private BlockPos lastLogicalPosition;

		private RedstoneLinkProxy(PrecisionSpaceBlockEntity host, LinkBehaviour delegate) {
			this.host = host;
			this.delegate = delegate;
			this.networkKey = delegate.getNetworkKey();
			this.listening = delegate.isListening();
			this.lastLogicalPosition = logicalHostPosition(host);
		}

		/**
		 * Registering is idempotent. The strength at registration is recorded so the next push
		 * only fires when it changes.
		 */
		private void register(ServerLevel level) {
			if (registered) {
				return;
			}
			active = true;
			Create.REDSTONE_LINK_NETWORK_HANDLER.addToNetwork(level, this);
			registered = true;
			lastTransmittedStrength = getTransmittedStrength();
		}

		/**
		 * The proxy is marked inactive even when it was never registered, so isAlive reports false
		 * from then on.
		 */
		private void unregister(ServerLevel level) {
			if (!registered) {
				active = false;
				return;
			}
			Create.REDSTONE_LINK_NETWORK_HANDLER.removeFromNetwork(level, this);
			registered = false;
			active = false;
		}

		/**
		 * Points the proxy at the current host and link behaviour. A frequency change re-registers
		 * it; a mode or position change on a transmitter triggers a network update.
		 */
		private void refresh(ServerLevel level, PrecisionSpaceBlockEntity newHost, LinkBehaviour newDelegate) {
			Couple<RedstoneLinkNetworkHandler.Frequency> newKey = newDelegate.getNetworkKey();
			boolean keyChanged = !Objects.equals(networkKey, newKey);
			boolean newListening = newDelegate.isListening();
			boolean modeChanged = listening != newListening;
			BlockPos newLogicalPosition = logicalHostPosition(newHost);
			boolean positionChanged = !Objects.equals(lastLogicalPosition, newLogicalPosition);
			// Removal runs while networkKey still holds the old frequency pair, before the new one
			// is stored below.
			if (keyChanged && registered) {
				Create.REDSTONE_LINK_NETWORK_HANDLER.removeFromNetwork(level, this);
				registered = false;
			}
			host = newHost;
			delegate = newDelegate;
			networkKey = newKey;
			listening = newListening;
			lastLogicalPosition = newLogicalPosition;
			active = true;
			if (!registered) {
				Create.REDSTONE_LINK_NETWORK_HANDLER.addToNetwork(level, this);
				registered = true;
			} else if ((modeChanged || positionChanged) && !listening) {
				// A move can change which links are in range without changing the frequency;
				// transmitters push a network update, receivers pull on their own.
				Create.REDSTONE_LINK_NETWORK_HANDLER.updateNetworkOf(level, this);
			}
			// Forcing the next push, because the last transmitted strength belonged to the old
			// frequency or mode.
			if (modeChanged || keyChanged) {
				lastTransmittedStrength = Integer.MIN_VALUE;
			}
		}

		/**
		 * Sends a network update only when the transmitted strength or the logical position has
		 * changed since the last push.
		 */
		private void pushTransmittedPowerIfNeeded(ServerLevel level) {
			int strength = getTransmittedStrength();
			BlockPos logicalPosition = getLocation();
			boolean moved = !Objects.equals(lastLogicalPosition, logicalPosition);
			if (moved) {
				lastLogicalPosition = logicalPosition;
			}
			if (strength == lastTransmittedStrength && !moved) {
				return;
			}
			lastTransmittedStrength = strength;
			Create.REDSTONE_LINK_NETWORK_HANDLER.updateNetworkOf(level, this);
		}

		/**
		 * A receiver takes the strongest signal among the other live members of its network that
		 * are within link range, stopping early at 15, and passes it to the backend link.
		 */
		private void pullVisibleNetworkPower(ServerLevel level) {
			Set<IRedstoneLinkable> network = Create.REDSTONE_LINK_NETWORK_HANDLER.getNetworkOf(level, this);
			int power = 0;
			for (IRedstoneLinkable actor : network) {
				if (actor == this || !actor.isAlive() || !RedstoneLinkNetworkHandler.withinRange(this, actor)) {
					continue;
				}
				power = Math.max(power, actor.getTransmittedStrength());
				if (power >= 15) {
					break;
				}
			}
			setReceivedStrength(power);
			lastLogicalPosition = getLocation();
		}

		@Override
		public int getTransmittedStrength() {
			// A listening proxy transmits nothing; a transmitter forwards the backend link's
			// strength.
			return !listening && delegate != null ? delegate.getTransmittedStrength() : 0;
		}

		@Override
		public void setReceivedStrength(int power) {
			if (listening && delegate != null) {
				delegate.setReceivedStrength(power);
			}
		}

		@Override
		public boolean isListening() {
			return listening;
		}

		@Override
		public Couple<RedstoneLinkNetworkHandler.Frequency> getNetworkKey() {
			return networkKey;
		}

		@Override
		public boolean isAlive() {
			// Inactive after unregister, so the network ignores a proxy whose link has gone.
			return active && delegate != null;
		}

		@Override
		public BlockPos getLocation() {
			return host == null ? BlockPos.ZERO : logicalHostPosition(host);
		}
	}

	/**
	 * Compares every backend cell with the snapshot and stores differences silently; clients are
	 * only told when syncAllFromBackend flushes.
	 */
	private static boolean syncStatesFromBackend(PrecisionSpaceBlockEntity host, RuntimeMicrospace runtime) {
		if (!(host.getLevel() instanceof ServerLevel level)) {
			return false;
		}
		boolean changed = false;
		for (int i = 0; i < MicroPos.CELL_COUNT; i++) {
			BlockState actual = level.getBlockState(runtime.position(i));
			if (!actual.equals(host.getState(i))) {
				host.setSnapshotStateSilently(MicroPos.fromIndex(i), actual);
				changed = true;
			}
		}
		return changed;
	}

	/**
	 * Writes speed, network and stress data for each block entity cell into the host. Network
	 * figures are computed once per network id per call and cached in the runtime's reused map.
	 */
	private static boolean syncKineticsFromBackend(PrecisionSpaceBlockEntity host, RuntimeMicrospace runtime) {
		if (!(host.getLevel() instanceof ServerLevel level)) {
			return false;
		}
		boolean changed = false;
		Map<Long, NetworkStats> networkStats = runtime.kineticNetworkStats;
		networkStats.clear();
		for (int i = host.nextBlockEntityCell(0); i >= 0; i = host.nextBlockEntityCell(i + 1)) {
			BlockPos backendPos = runtime.position(i);
			BlockEntity blockEntity = level.getBlockEntity(backendPos);
			if (blockEntity instanceof KineticBlockEntity kinetic) {
				// Long.MIN_VALUE stands for no network, and such cells get empty stats.
				long networkId = kinetic.network == null ? Long.MIN_VALUE : kinetic.network;
				// indexOf returns -1 when the kinetic source lies outside the interior cube, for
				// example a bridge in the shell.
				int sourceIndex = runtime.indexOf(kinetic.source);

				NetworkStats stats = NetworkStats.EMPTY;
				if (networkId != Long.MIN_VALUE) {
					stats = networkStats.get(networkId);
					if (stats == null) {
						try {
							KineticNetwork network = kinetic.getOrCreateNetwork();
							CapacityBreakdown breakdown = NativeMicroSourceScaling.inspectNetwork(network);
							stats = new NetworkStats(
									network.calculateStress(),
									breakdown.totalEffectiveCapacity(),
									breakdown.rawNativeCapacity(),
									breakdown.effectiveNativeCapacity(),
									breakdown.importedCapacity(),
									network.getSize()
							);
						} catch (Throwable throwable) {
							GaltaRia.LOGGER.debug("Could not inspect Create network {}", networkId, throwable);
							stats = NetworkStats.EMPTY;
						}
						networkStats.put(networkId, stats);
					}
				}

				changed |= host.setKineticSnapshotSilently(
						i,
						kinetic.getSpeed(),
						kinetic.getTheoreticalSpeed(),
						networkId,
						sourceIndex,
						stats.stress,
						stats.capacity,
						stats.rawNativeCapacity,
						stats.effectiveNativeCapacity,
						stats.importedCapacity,
						stats.size,
						kinetic.isOverStressed(),
						kinetic.isSource()
				);
			} else {
				changed |= host.clearKineticSnapshotSilently(i);
			}
		}
		return changed;
	}

	/**
	 * Syncs every dirty cell, then walks clean block entity cells round-robin from the saved
	 * cursor. For example, with 100 clean cells and the cursor at the first, 64 are serialized and
	 * the cursor stops at the 65th, where the next call continues, wrapping back to the first
	 * cell.
	 */
	private static boolean syncBlockEntitiesFromBackend(PrecisionSpaceBlockEntity host, RuntimeMicrospace runtime) {
		if (!(host.getLevel() instanceof ServerLevel level)) {
			return false;
		}
		boolean changed = false;
		for (int i = host.nextDirtyStateCell(0); i >= 0; i = host.nextDirtyStateCell(i + 1)) {
			changed |= syncBlockEntityCellFromBackend(host, runtime, level, i);
		}

		int blockEntityCount = host.blockEntityCellCount();
		if (blockEntityCount == 0) {
			runtime.blockEntityScanCursor = 0;
			return changed;
		}

		// Dirty cells were synced above. Clean block entities are walked round-robin from the
		// saved cursor, serializing at most BLOCK_ENTITY_SNAPSHOT_BUDGET per call.
		int cursor = runtime.blockEntityScanCursor;
		int index = host.nextBlockEntityCell(cursor);
		if (index < 0) {
			index = host.nextBlockEntityCell(0);
		}

		int visitedBlockEntities = 0;
		int serialized = 0;
		// visitedBlockEntities bounds the walk to one lap, so a host whose block entity cells are
		// all dirty ends the loop without serializing any.
		while (index >= 0 && visitedBlockEntities < blockEntityCount && serialized < BLOCK_ENTITY_SNAPSHOT_BUDGET) {
			visitedBlockEntities++;
			if (!host.isStateCellDirty(index)) {
				changed |= syncBlockEntityCellFromBackend(host, runtime, level, index);
				serialized++;
			}
			int next = host.nextBlockEntityCell(index + 1);
			index = next >= 0 ? next : host.nextBlockEntityCell(0);
		}
		runtime.blockEntityScanCursor = index >= 0 ? index : 0;
		return changed;
	}

	/**
	 * Stores the client view of one cell's block entity in the snapshot. Cells with no block
	 * entity, or whose encoded data exceeds the single-entity limit, have their stored data
	 * cleared instead.
	 */
	private static boolean syncBlockEntityCellFromBackend(
			PrecisionSpaceBlockEntity host,
			RuntimeMicrospace runtime,
			ServerLevel level,
			int index
	) {
		BlockState state = host.getState(index);
		if (!state.hasBlockEntity()) {
			return host.clearBlockEntityDataSilently(index);
		}
		BlockPos backendPos = runtime.position(index);
		BlockEntity blockEntity = level.getBlockEntity(backendPos);
		if (blockEntity == null) {
			return host.clearBlockEntityDataSilently(index);
		}
		CompoundTag snapshot;
		try {
			// Create's smart block entities provide their client payload through writeClient.
			if (blockEntity instanceof SmartBlockEntity smart) {
				snapshot = smart.writeClient(new CompoundTag(), level.registryAccess());
			} else {
				// Other block entities use their vanilla update tag.
				snapshot = blockEntity.getUpdateTag(level.registryAccess());
			}
		} catch (Throwable throwable) {
			GaltaRia.LOGGER.debug(
					"Could not snapshot client data for backend BlockEntity {} at {}",
					blockEntity.getType(),
					backendPos,
					throwable
			);
			snapshot = new CompoundTag();
		}
		int encodedBytes = MicrospaceDeltaPayload.encodedNetworkNbtBytes(
				snapshot,
				MicrospaceDeltaPayload.MAX_SINGLE_BLOCK_ENTITY_NBT_BYTES
		);
		// The oversize warning is logged once per cell until the cell fits again, and its data is
		// cleared so the host never sends it.
		if (encodedBytes > MicrospaceDeltaPayload.MAX_SINGLE_BLOCK_ENTITY_NBT_BYTES) {
			if (!runtime.oversizedClientNbtCells.get(index)) {
				GaltaRia.LOGGER.warn(
						"Skipping oversized client NBT for microspace {} cell {} ({} at {}): >{} KiB",
						host.getMicrospaceId(),
						index,
						blockEntity.getType(),
						backendPos,
						128
				);
				runtime.oversizedClientNbtCells.set(index);
			}
			return host.clearBlockEntityDataSilently(index);
		}
		// Clearing the flag lets the warning appear again if the cell grows past the limit later.
		runtime.oversizedClientNbtCells.clear(index);
		return host.setOwnedBlockEntityDataSilently(index, snapshot);
	}

	/**
	 * For each face, removes bridges whose matching port is missing next to the host, then fills
	 * every shell face not yet marked as sealed with barriers. Every bit is set in the loop, so
	 * the mask ends at 63, and later calls skip the refill.
	 */
	private static void refreshBoundarySupport(PrecisionSpaceBlockEntity host, RuntimeMicrospace runtime) {
		if (!(host.getLevel() instanceof ServerLevel level)) {
			return;
		}
		int sealedMask = 0;
		BlockPos hostPos = host.getBlockPos();
		for (Direction direction : DIRECTIONS) {
			sealedMask |= 1 << direction.ordinal();
			BlockPos neighbourPos = hostPos.relative(direction);
			BlockState neighbourState = level.getBlockState(neighbourPos);
			// A face loses its kinetic bridge unless a kinetic coupler or a universal port is next
			// to the host there. Redstone bridges need a redstone port or a universal port.
			boolean universalPort = neighbourState.is(ModBlocks.UNIVERSAL_PRECISION_PORT.get());
			// A universal port keeps both kinds of bridge; otherwise each kind needs its own port
			// block next to the host.
			boolean clearKinetic = !universalPort && !neighbourState.is(ModBlocks.PRECISION_KINETIC_COUPLER.get());
			boolean clearRedstone = !universalPort && !neighbourState.is(ModBlocks.PRECISION_REDSTONE_PORT.get());
			boolean fluidPortPresent = neighbourState.is(ModBlocks.PRECISION_FLUID_COUPLER.get())
					|| neighbourState.is(ModBlocks.UNIVERSAL_PRECISION_PORT.get());
			if (clearKinetic || clearRedstone) {
				clearBridgeFace(level, runtime, direction, null, clearKinetic, clearRedstone);
			}
			if (!fluidPortPresent) {
				clearFluidBridgeFace(level, runtime, direction, null);
			}
		}
		if (runtime.boundarySupportMask == sealedMask) {
			return;
		}
		for (Direction direction : DIRECTIONS) {
			int bit = 1 << direction.ordinal();
			// Seal every face not yet known to be sealed (all of them while the mask is unknown).
			if (runtime.boundarySupportMask < 0 || (runtime.boundarySupportMask & bit) == 0) {
				// While the mask is -1, as after a rotation, every face is refilled.
				setBoundaryFace(level, runtime, direction, true);
			}
		}
		runtime.boundarySupportMask = sealedMask;
	}

	/**
	 * Fills one shell face with barriers when supported, or air otherwise, leaving bridge
	 * blocks in place.
	 */
	private static void setBoundaryFace(ServerLevel level, RuntimeMicrospace runtime, Direction direction, boolean supported) {
		BlockState state = supported ? Blocks.BARRIER.defaultBlockState() : Blocks.AIR.defaultBlockState();
		for (int pair = 0; pair < 49; pair++) {
			BlockPos pos = runtime.shellPosition(direction, pair);
			BlockState existing = level.getBlockState(pos);
			// Bridge blocks are left untouched.
			if (existing.is(ModBlocks.MICRO_KINETIC_BRIDGE.get())
					|| existing.is(ModBlocks.MICRO_REDSTONE_BRIDGE.get())
					|| existing.is(ModBlocks.MICRO_FLUID_BRIDGE.get())) {
				continue;
			}
			// Only differing positions are written, so a face that is already sealed causes no
			// block updates.
			if (!existing.equals(state)) {
				level.setBlock(pos, state, Block.UPDATE_ALL);
			}
		}
	}

	/**
	 * Removes all bridges, then empties the shell to air and records that no face is sealed. A
	 * fluid bridge that still holds fluid is kept by clearFluidBridgeFace and skipped by
	 * setBoundaryFace, so it survives.
	 */
	private static void clearBoundaryShell(ServerLevel level, RuntimeMicrospace runtime) {
		for (Direction direction : DIRECTIONS) {
			clearKineticBridgeFace(level, runtime, direction, null);
			clearRedstoneBridgeFace(level, runtime, direction, null);
			clearFluidBridgeFace(level, runtime, direction, null);
		}
		for (Direction direction : DIRECTIONS) {
			setBoundaryFace(level, runtime, direction, false);
		}
		runtime.boundarySupportMask = 0;

		// Clear anything left at the former marker position, x - 1.
		BlockPos oldMarker = runtime.base.offset(-1, 0, 0);
		if (!level.getBlockState(oldMarker).isAir()) {
			level.setBlock(oldMarker, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
		}
	}

	/**
	 * The barrier at the marker position is the only sign that the backend was built and can be
	 * synced instead of rebuilt.
	 */
	private static boolean backendMarkerPresent(ServerLevel level, RuntimeMicrospace runtime) {
		return level.getBlockState(runtime.markerPosition()).is(Blocks.BARRIER);
	}

	/**
	 * Sets each non-air interior block to air with full updates; air cells are skipped to avoid
	 * needless block updates.
	 */
	private static void clearRegion(ServerLevel level, RuntimeMicrospace runtime) {
		for (int z = 0; z < MicroPos.SCALE; z++) {
			for (int y = 0; y < MicroPos.SCALE; y++) {
				for (int x = 0; x < MicroPos.SCALE; x++) {
					BlockPos pos = runtime.base.offset(x, y, z);
					if (!level.getBlockState(pos).isAir()) {
						level.setBlock(pos, Blocks.AIR.defaultBlockState(),
								Block.UPDATE_ALL);
					}
				}
			}
		}
	}

	/**
	 * Per-network figures cached for one syncKineticsFromBackend call; EMPTY is used for cells
	 * without a network or when inspection fails.
	 */
	private record NetworkStats(
			float stress,
			float capacity,
			float rawNativeCapacity,
			float effectiveNativeCapacity,
			float importedCapacity,
			int size
	) {
		private static final NetworkStats EMPTY = new NetworkStats(0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0);
	}

	/**
	 * Groups the runtimes whose backends lie in one chunk. It owns their shared force-load
	 * ticket and maps each Y level of a runtime's envelope to that runtime.
	 */
	private static final class ChunkRuntimeBucket {
		private final List<RuntimeMicrospace> runtimes = new ArrayList<>(4);
		/**
		 * Maps each Y level from base Y - 1 to base Y + 7, the shell envelope, to the runtime that
		 * owns it; this is the rule that runtimes in one chunk cannot overlap vertically.
		 */
		private final Int2ObjectOpenHashMap<RuntimeMicrospace> runtimeByOwnedY = new Int2ObjectOpenHashMap<>();
		/**
		 * Derived only from the chunk key, so the same chunk always gets the same ticket owner,
		 * and the ticket can be released later.
		 */
		private final UUID ticketOwner;
		/**
		 * Number of runtimes in this bucket holding a force-load reference; the shared ticket goes
		 * when it reaches zero.
		 */
		private int forceLoadReferences;
		private boolean ticketLoaded;

		private ChunkRuntimeBucket(long chunkKey) {
			this.ticketOwner = new UUID(
					chunkKey ^ 0x243F6A8885A308D3L,
					Long.rotateLeft(chunkKey, 29) ^ 0x13198A2E03707344L
			);
		}

		/**
		 * Adding an existing runtime is a no-op apart from setting its bucket. A new runtime is
		 * checked against all nine of its Y levels before any of them is claimed, so a failed add
		 * leaves the bucket unchanged.
		 */
		private void add(RuntimeMicrospace runtime) {
			if (!runtimes.contains(runtime)) {
				// Check the whole Y envelope before registering any of it.
				for (int y = runtime.base.getY() - 1; y <= runtime.base.getY() + 7; y++) {
					RuntimeMicrospace previous = runtimeByOwnedY.get(y);
					if (previous != null && previous != runtime) {
						// Two runtimes must never claim the same Y level in one chunk.
						throw new IllegalStateException("Overlapping Precision Engineering backend Y envelopes");
					}
				}
				runtimes.add(runtime);
				for (int y = runtime.base.getY() - 1; y <= runtime.base.getY() + 7; y++) {
					runtimeByOwnedY.put(y, runtime);
				}
			}
			runtime.chunkBucket = this;
		}

		/**
		 * Only Y entries still pointing at this runtime are removed. Returns true when the bucket
		 * is empty, so the caller can drop it.
		 */
		private boolean remove(RuntimeMicrospace runtime) {
			runtimes.remove(runtime);
			for (int y = runtime.base.getY() - 1; y <= runtime.base.getY() + 7; y++) {
				if (runtimeByOwnedY.get(y) == runtime) {
					runtimeByOwnedY.remove(y);
				}
			}
			return runtimes.isEmpty();
		}

		/**
		 * Synchronized on the bucket. Returns true only when this reference is the one that must
		 * request the shared ticket; a runtime that is already force-loaded adds no second
		 * reference.
		 */
		private synchronized boolean acquireForceLoad(RuntimeMicrospace runtime) {
			if (runtime.forceLoaded) {
				return false;
			}
			runtime.forceLoaded = true;
			forceLoadReferences++;
			if (ticketLoaded) {
				return false;
			}
			ticketLoaded = true;
			return true;
		}

		/**
		 * Returns true only when the last reference goes and the ticket is still held, which tells
		 * the caller to remove the shared ticket.
		 */
		private synchronized boolean releaseForceLoad(RuntimeMicrospace runtime) {
			if (!runtime.forceLoaded) {
				return false;
			}
			runtime.forceLoaded = false;
			if (forceLoadReferences > 0) {
				forceLoadReferences--;
			}
			if (forceLoadReferences == 0 && ticketLoaded) {
				ticketLoaded = false;
				return true;
			}
			return false;
		}

		/**
		 * The Y lookup finds the only candidate, and ownsBackendPosition then confirms X and Z, so
		 * a position in the chunk outside the envelope returns null.
		 */
		private RuntimeMicrospace findOwner(BlockPos pos) {
			RuntimeMicrospace runtime = runtimeByOwnedY.get(pos.getY());
			return runtime != null && runtime.ownsBackendPosition(pos) ? runtime : null;
		}
	}

	/**
	 * Per-microspace backend state: fixed positions worked out once from the base, bridge position
	 * caches, kinetic refresh bookkeeping, snapshot sync cursors and link proxies.
	 */
	public static final class RuntimeMicrospace {

		private final UUID id;
		private final int chunkX;
		private final int chunkZ;
		private final BlockPos base;
		/**
		 * Backend position of each interior cell, indexed like MicroPos indices, so position
		 * lookups allocate nothing.
		 */
		private final BlockPos[] cellPositions = new BlockPos[MicroPos.CELL_COUNT];
		/**
		 * Shell positions per face, using the same (a, b) pair layout as boundaryMicroPos, so each
		 * entry lies one block outward from the matching boundary cell.
		 */
		private final BlockPos[][] shellPositions = new BlockPos[DIRECTIONS.length][49];
		/**
		 * Last known bridge position per face, null when none; only meaningful once the matching
		 * known flag is set.
		 */
		private final BlockPos[] kineticBridgePositions = new BlockPos[DIRECTIONS.length];
		private final BlockPos[] redstoneBridgePositions = new BlockPos[DIRECTIONS.length];
		// A null position is a valid cached result ("known not present"), so every BlockPos cache
		// needs a separate definite-knowledge bit.
		private final boolean[] kineticBridgePositionKnown = new boolean[DIRECTIONS.length];
		private final boolean[] redstoneBridgePositionKnown = new boolean[DIRECTIONS.length];
		/**
		 * Scratch set reused by syncRedstoneLinkProxies to mark which cells still hold a Redstone
		 * Link.
		 */
		private final BitSet redstoneLinkPresent = new BitSet(MicroPos.CELL_COUNT);
		private final Map<Long, NetworkStats> kineticNetworkStats = new HashMap<>();
		// Items dropped inside the backend, queued until the host pops them out at its position.
		private final List<ItemStack> pendingItemEjections = new ArrayList<>();
		/**
		 * Set by ChunkRuntimeBucket.add; forceLoad and releaseForceLoad use it to share the
		 * bucket's ticket.
		 */
		private ChunkRuntimeBucket chunkBucket;
		private PrecisionSpaceBlockEntity activeHost;
		private boolean forceLoaded;
		/**
		 * Bit i set means the face with Direction ordinal i is sealed; -1 means unknown and forces
		 * refreshBoundarySupport to reseal every face.
		 */
		private int boundarySupportMask = -1;
		private boolean pendingRelocationFinalize;
		private boolean pendingPortableFinalize;
		// Kinetic capacity refresh state; requests are queued and drained on the server tick.
		private boolean kineticCapacityRefreshNeeded = true;
		private boolean kineticCapacityRefreshScheduled;
		/**
		 * Game time before which a queued refresh must not run.
		 */
		private long kineticCapacityRefreshNotBefore;
		/**
		 * Unsettled recalculation passes so far, capped at eight by recalculateKineticNetworks.
		 */
		private int kineticCapacityRefreshAttempts;
		// Cells whose client snapshot was too large to send.
		private final BitSet oversizedClientNbtCells = new BitSet(MicroPos.CELL_COUNT);
		// Round-robin position for snapshots of clean block entities.
		private int blockEntityScanCursor;
		// Link network proxies for backend Redstone Links, by micro cell.
		private final Map<Integer, RedstoneLinkProxy> redstoneLinkProxies = new HashMap<>();

		private RuntimeMicrospace(UUID id, int chunkX, int chunkZ, BlockPos base) {
			this.id = id;
			this.chunkX = chunkX;
			this.chunkZ = chunkZ;
			this.base = base;
			for (int i = 0; i < cellPositions.length; i++) {
				MicroPos micro = MicroPos.fromIndex(i);
				cellPositions[i] = base.offset(micro.x(), micro.y(), micro.z());
			}
			for (Direction direction : DIRECTIONS) {
				// The shell lies one block outside the cube: at offset 7 on positive faces and -1
				// on negative ones.
				int outside = direction.getAxisDirection() == Direction.AxisDirection.POSITIVE ? 7 : -1;
				BlockPos[] facePositions = shellPositions[direction.ordinal()];
				for (int pair = 0; pair < facePositions.length; pair++) {
					int a = pair / MicroPos.SCALE;
					int b = pair % MicroPos.SCALE;
					facePositions[pair] = switch (direction.getAxis()) {
						case X -> base.offset(outside, a, b);
						case Y -> base.offset(a, outside, b);
						case Z -> base.offset(a, b, outside);
					};
				}
			}
		}

		public UUID id() {
			return id;
		}

		public BlockPos base() {
			return base;
		}

		public BlockPos position(MicroPos microPos) {
			return cellPositions[microPos.index()];
		}

		private BlockPos position(int index) {
			return cellPositions[index];
		}

		/**
		 * True only for the cube from base to base + 6 on each axis, excluding the shell.
		 */
		private boolean containsInterior(BlockPos pos) {
			int x = pos.getX() - base.getX();
			int y = pos.getY() - base.getY();
			int z = pos.getZ() - base.getZ();
			return x >= 0 && x < MicroPos.SCALE
					&& y >= 0 && y < MicroPos.SCALE
					&& z >= 0 && z < MicroPos.SCALE;
		}

		/**
		 * Accepts the shell envelope from -1 to 7 on each axis, so bridges and barriers count as
		 * part of the backend.
		 */
		private boolean ownsBackendPosition(BlockPos pos) {
			int x = pos.getX() - base.getX();
			int y = pos.getY() - base.getY();
			int z = pos.getZ() - base.getZ();
			boolean inShellEnvelope = x >= -1 && x <= 7
					&& y >= -1 && y <= 7
					&& z >= -1 && z <= 7;
			// The marker block sits just outside the shell at x - 2.
			return inShellEnvelope || (x == -2 && y == 0 && z == 0);
		}

		private BlockPos shellPosition(Direction face, int pair) {
			return shellPositions[face.ordinal()][pair];
		}

		public BlockPos markerPosition() {
			return base.offset(-2, 0, 0);
		}

		/**
		 * Reverses the cell layout. For example, a position base + (1, 2, 3) gives 1 + 7 * (2 + 7
		 * * 3) = 162; a null or outside position gives -1.
		 */
		public int indexOf(BlockPos pos) {
			if (pos == null) {
				return -1;
			}
			int x = pos.getX() - base.getX();
			int y = pos.getY() - base.getY();
			int z = pos.getZ() - base.getZ();
			return MicroPos.isInside(x, y, z) ? x + MicroPos.SCALE * (y + MicroPos.SCALE * z) : -1;
		}

		/**
		 * Uses the index layout x + 7y + 49z: X is the remainder by 7 and Y the quotient's
		 * remainder. For example, index 6 has x = 6, so EAST gives -1, while WEST gives 5.
		 */
		private int neighborIndex(int index, Direction direction) {
			int scale = MicroPos.SCALE;
			int layer = scale * scale;
			return switch (direction) {
				case EAST -> index % scale < scale - 1 ? index + 1 : -1;
				case WEST -> index % scale > 0 ? index - 1 : -1;
				case UP -> (index / scale) % scale < scale - 1 ? index + scale : -1;
				case DOWN -> (index / scale) % scale > 0 ? index - scale : -1;
				case SOUTH -> index < MicroPos.CELL_COUNT - layer ? index + layer : -1;
				case NORTH -> index >= layer ? index - layer : -1;
			};
		}
	}
}
