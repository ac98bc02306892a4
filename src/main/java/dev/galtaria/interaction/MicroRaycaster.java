package dev.galtaria.interaction;

import dev.galtaria.blockentity.PrecisionSpaceBlockEntity;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Hit-tests rays against a precision space's micro-grid.
 *
 * <p>Player rays are first moved into the host block's owning sub-level frame by
 * {@link SableRayTransform}, then made host-local by subtracting the host block's corner.
 * {@link #raycastRay} works on any host-local ray handed to it.
 */
public final class MicroRaycaster {

  /**
   * Length of the eye ray, in blocks.
   */
  private static final double REACH = 8.0;
  /**
   * Distance within which a hit point counts as lying on a box face.
   */
  private static final double FACE_EPSILON = 1.0E-5;
  /**
   * One micro-cell spans 1/7 of a block.
   */
  private static final double CELL_SIZE = 1.0 / MicroPos.SCALE;

  private static final Direction[] DIRECTIONS = Direction.values();
  private static final List<AABB> FULL_CELL_SHAPE = List.of(new AABB(0, 0, 0, 1, 1, 1));
  private static final double ACTIVATION_MARGIN = 0.3;

  private MicroRaycaster() {}

  /**
   * Casts the player's sight-line into a space's micro-grid.
   *
   * <p>Returns {@code null} when the ray misses every occupied micro-cell.
   */
  @org.jetbrains.annotations.Nullable
  public static MicroHit raycast(
      final Level level,
      final BlockPos hostPos,
      final Player player,
      final PrecisionSpaceBlockEntity space) {
    return raycastInternal(level, hostPos, player, space, false);
  }

  /**
   * Activation-only variant of {@link #raycast}. Lever and button shapes are grown inside their
   * cell by {@link #ACTIVATION_MARGIN} so thin controls stay easy to click. Placement and wrenching
   * use {@link #raycast} with the exact shapes.
   */
  @org.jetbrains.annotations.Nullable
  public static MicroHit raycastForActivation(
      final Level level,
      final BlockPos hostPos,
      final Player player,
      final PrecisionSpaceBlockEntity space) {
    return raycastInternal(level, hostPos, player, space, true);
  }

  @org.jetbrains.annotations.Nullable
  private static MicroHit raycastInternal(
      final Level level,
      final BlockPos hostPos,
      final Player player,
      final PrecisionSpaceBlockEntity space,
      final boolean activationTolerance) {

    final SableRayTransform.Ray owningRay =
        SableRayTransform.toOwningSpace(level, hostPos, player, REACH);

    // Host-local coordinates: the host block's lower corner is the origin.
    final Vec3 hostOrigin = Vec3.atLowerCornerOf(hostPos);
    final Vec3 start = owningRay.start().subtract(hostOrigin);
    final Vec3 end = owningRay.end().subtract(hostOrigin);

    return raycastRay(level, hostPos, space, start, end, activationTolerance);
  }

  @org.jetbrains.annotations.Nullable
  public static MicroHit raycastRay(
      final Level level,
      final BlockPos hostPos,
      final PrecisionSpaceBlockEntity space,
      final Vec3 start,
      final Vec3 end) {
    return raycastRay(level, hostPos, space, start, end, false);
  }

  /** Tests every occupied cell and keeps the nearest box hit along the provided host-local ray. */
  @org.jetbrains.annotations.Nullable
  public static MicroHit raycastRay(
      final Level level,
      final BlockPos hostPos,
      final PrecisionSpaceBlockEntity space,
      final Vec3 start,
      final Vec3 end,
      final boolean activationTolerance) {
    MicroHit best = null;

    // Tests all 343 cells; air cells are skipped.
    for (int index = 0; index < MicroPos.CELL_COUNT; index++) {
      final BlockState state = space.getState(index);
      if (state.isAir()) {
        continue;
      }
      final MicroPos pos = MicroPos.fromIndex(index);

      VoxelShape authoredShape;
      // A shape lookup for an arbitrary state may throw; a failure is treated as no shape.
      try {
        authoredShape = state.getShape(level, hostPos, CollisionContext.empty());
      } catch (Throwable ignored) {
        authoredShape = null;
      }
      List<AABB> shapeBoxes = authoredShape == null ? List.of() : authoredShape.toAabbs();
      // An empty or failed shape falls back to a full cell, so blocks with no outline can still be
      // hit.
      if (shapeBoxes.isEmpty()) {
        shapeBoxes = FULL_CELL_SHAPE;
      }

      // Levers and buttons have very thin shapes. For activation only, grow them inside the cell
      // to give a larger grab volume; placement and wrenching stay exact.
      final boolean forgivingControl =
          activationTolerance && isForgivingActivationControl(state);

      for (AABB localBox : shapeBoxes) {
        if (forgivingControl) {
          localBox = expandInsideCell(localBox, ACTIVATION_MARGIN);
        }

        // Maps a cell-local 0-1 box into host-local space; for example, cell x=3 with minX 0.5
        // gives 3.5/7 = 0.5.
        final AABB box =
            new AABB(
                (pos.x() + localBox.minX) * CELL_SIZE,
                (pos.y() + localBox.minY) * CELL_SIZE,
                (pos.z() + localBox.minZ) * CELL_SIZE,
                (pos.x() + localBox.maxX) * CELL_SIZE,
                (pos.y() + localBox.maxY) * CELL_SIZE,
                (pos.z() + localBox.maxZ) * CELL_SIZE);
        final Optional<Vec3> clipped = box.clip(start, end);
        if (clipped.isEmpty()) {
          continue;
        }
        final Vec3 location = clipped.get();
        final double distance = start.distanceToSqr(location);
        // Strict comparison: on equal distance, the box tested first (lowest cell index) is kept.
        if (best == null || distance < best.distanceSquared()) {
          best = new MicroHit(pos, determineFace(box, location, start, end), location, distance);
        }
      }
    }
    return best;
  }

  private static boolean isForgivingActivationControl(final BlockState state) {
    try {
      // Matches on the registry path only, so controls from any namespace qualify.
      final String path = BuiltInRegistries.BLOCK.getKey(state.getBlock()).getPath();
      return path.endsWith("lever")
          || path.endsWith("button")
          || path.contains("_lever")
          || path.contains("_button");
    } catch (Throwable ignored) {
      // Any lookup failure leaves the exact shape in use.
      return false;
    }
  }

  /**
   * Clamped to 0-1 so the grown box never leaves its cell; for example, minX 0.375 - 0.3 gives
   * 0.075, and maxX 0.875 + 0.3 is capped at 1.0.
   */
  private static AABB expandInsideCell(final AABB box, final double margin) {
    return new AABB(
        Math.max(0.0, box.minX - margin),
        Math.max(0.0, box.minY - margin),
        Math.max(0.0, box.minZ - margin),
        Math.min(1.0, box.maxX + margin),
        Math.min(1.0, box.maxY + margin),
        Math.min(1.0, box.maxZ + margin));
  }

  /**
   * The cell a placed block would land in: the neighbour of the hit cell across its hit face, or
   * the initial placement cell when no occupied cell is hit.
   *
   * <p>Returns {@code null} when that neighbour lies outside the grid.
   */
  @org.jetbrains.annotations.Nullable
  public static MicroPos placementTarget(
      final Level level,
      final BlockPos hostPos,
      final Player player,
      final PrecisionSpaceBlockEntity space,
      final BlockHitResult hostHit) {
    final MicroHit microHit = raycast(level, hostPos, player, space);
    // Null at the grid edge, where the neighbour across the hit face lies outside the host.
    return microHit == null ? initialCell(level, hostPos, player, hostHit) : microHit.pos().relativeOrNull(microHit.face());
  }

  /** The cell of {@link #initialPlacementHit}. */
  public static MicroPos initialCell(
      final Level level, final BlockPos hostPos, final Player player, final BlockHitResult fallbackHit) {
    return initialPlacementHit(level, hostPos, player, fallbackHit).pos();
  }

  /**
   * Initial placement hit: prefers a host face backed by a sturdy neighbour, then the ray's entry
   * into the host block, and finally the given fallback hit.
   */
  public static MicroHit initialPlacementHit(
      final Level level, final BlockPos hostPos, final Player player, final BlockHitResult fallbackHit) {
    final SableRayTransform.Ray owningRay =
        SableRayTransform.toOwningSpace(level, hostPos, player, REACH);
    final Vec3 hostOrigin = Vec3.atLowerCornerOf(hostPos);
    final Vec3 start = owningRay.start().subtract(hostOrigin);
    final Vec3 end = owningRay.end().subtract(hostOrigin);
    // A face backed by a sturdy neighbour takes priority over the ray's entry into the host box.
    final MicroHit supportedBoundary = supportedBoundaryHit(level, hostPos, start, end);
    if (supportedBoundary != null) {
      return supportedBoundary;
    }

    final AABB hostBox = new AABB(0, 0, 0, 1, 1, 1);
    final Optional<Vec3> intersection = hostBox.clip(start, end);
    final Vec3 local;
    final Direction face;
    if (intersection.isPresent()) {
      local = intersection.get();
      face = determineFace(hostBox, local, start, end);
    } else {
      // If the ray misses the host box, the fallback location may lie outside 0-1; the clamps
      // below keep the cell in range.
      local = fallbackHit.getLocation().subtract(hostOrigin);
      face = fallbackHit.getDirection();
    }
    final int scale = MicroPos.SCALE;
    // Floor of position times 7; for example, 0.5 * 7 = 3.5 gives cell 3. The clamp stops 1.0 from
    // giving 7.
    int x = Mth.clamp((int) Math.floor(local.x * scale), 0, scale - 1);
    int y = Mth.clamp((int) Math.floor(local.y * scale), 0, scale - 1);
    int z = Mth.clamp((int) Math.floor(local.z * scale), 0, scale - 1);
    // Forces the axis of the entry face to its outer layer, so the chosen cell lies against that
    // face even when rounding puts it one cell inside.
    switch (face) {
      case WEST -> x = 0;
      case EAST -> x = scale - 1;
      case DOWN -> y = 0;
      case UP -> y = scale - 1;
      case NORTH -> z = 0;
      case SOUTH -> z = scale - 1;
      default -> {}
    }
    return new MicroHit(new MicroPos(x, y, z), face, local, start.distanceToSqr(local));
  }

  /**
   * Initial placement for a given host-local ray: a host face backed by a sturdy neighbour if the
   * ray crosses one, otherwise the ray's entry into the host block. Returns {@code null} if the
   * ray misses the host block.
   */
  @org.jetbrains.annotations.Nullable
  public static MicroHit initialPlacementHitFromRay(
      final Level level, final BlockPos hostPos, final Vec3 start, final Vec3 end) {
    final MicroHit supportedBoundary = supportedBoundaryHit(level, hostPos, start, end);
    return supportedBoundary != null ? supportedBoundary : initialPlacementHitFromRay(start, end);
  }

  @org.jetbrains.annotations.Nullable
  public static MicroHit initialPlacementHitFromRay(final Vec3 start, final Vec3 end) {
    final AABB hostBox = new AABB(0, 0, 0, 1, 1, 1);
    final Optional<Vec3> intersection = hostBox.clip(start, end);
    if (intersection.isEmpty()) {
      return null;
    }

    final Vec3 local = intersection.get();
    final Direction face = determineFace(hostBox, local, start, end);
    final int scale = MicroPos.SCALE;
    int x = Mth.clamp((int) Math.floor(clampUnitForCell(local.x) * scale), 0, scale - 1);
    int y = Mth.clamp((int) Math.floor(clampUnitForCell(local.y) * scale), 0, scale - 1);
    int z = Mth.clamp((int) Math.floor(clampUnitForCell(local.z) * scale), 0, scale - 1);
    switch (face) {
      case WEST -> x = 0;
      case EAST -> x = scale - 1;
      case DOWN -> y = 0;
      case UP -> y = scale - 1;
      case NORTH -> z = 0;
      case SOUTH -> z = scale - 1;
      default -> {}
    }
    return new MicroHit(new MicroPos(x, y, z), face, local, start.distanceToSqr(local));
  }

  /**
   * Nearest crossing of a host face whose outward neighbour is sturdy on that side; the hit cell is
   * the one lying against that face.
   */
  @org.jetbrains.annotations.Nullable
  private static MicroHit supportedBoundaryHit(
      final Level level, final BlockPos hostPos, final Vec3 start, final Vec3 end) {
    // The segment is start + t * delta; t in 0-1 keeps crossings within reach.
    final Vec3 delta = end.subtract(start);
    MicroHit best = null;
    final int scale = MicroPos.SCALE;
    for (final Direction outward : DIRECTIONS) {
      final BlockPos neighbourPos = hostPos.relative(outward);
      final BlockState neighbourState = level.getBlockState(neighbourPos);
      // Only a neighbour face that points back at the host counts as support.
      if (!neighbourState.isFaceSturdy(level, neighbourPos, outward.getOpposite())) {
        continue;
      }

      final double denominator;
      final double plane;
      switch (outward.getAxis()) {
        case X -> {
          denominator = delta.x;
          plane = outward == Direction.WEST ? 0.0 : 1.0;
        }
        case Y -> {
          denominator = delta.y;
          plane = outward == Direction.DOWN ? 0.0 : 1.0;
        }
        case Z -> {
          denominator = delta.z;
          plane = outward == Direction.NORTH ? 0.0 : 1.0;
        }
        default -> throw new IllegalStateException();
      }
      // A ray parallel to this face plane never crosses it.
      if (Math.abs(denominator) < 1.0E-9) {
        continue;
      }
      final double startAxis = switch (outward.getAxis()) {
        case X -> start.x;
        case Y -> start.y;
        case Z -> start.z;
      };
      // For example, start.x = -0.5, delta.x = 2 and plane 0 give t = 0.25.
      final double t = (plane - startAxis) / denominator;
      if (t < 0.0 || t > 1.0) {
        continue;
      }

      final Vec3 hit = start.add(delta.scale(t));
      // The crossing must fall within the face square, within tolerance, not just on its infinite
      // plane.
      if (hit.x < -FACE_EPSILON
          || hit.x > 1.0 + FACE_EPSILON
          || hit.y < -FACE_EPSILON
          || hit.y > 1.0 + FACE_EPSILON
          || hit.z < -FACE_EPSILON
          || hit.z > 1.0 + FACE_EPSILON) {
        continue;
      }
      int x = Mth.clamp((int) Math.floor(clampUnitForCell(hit.x) * scale), 0, scale - 1);
      int y = Mth.clamp((int) Math.floor(clampUnitForCell(hit.y) * scale), 0, scale - 1);
      int z = Mth.clamp((int) Math.floor(clampUnitForCell(hit.z) * scale), 0, scale - 1);
      switch (outward) {
        case WEST -> x = 0;
        case EAST -> x = scale - 1;
        case DOWN -> y = 0;
        case UP -> y = scale - 1;
        case NORTH -> z = 0;
        case SOUTH -> z = scale - 1;
        default -> {}
      }
      // The reported face points into the grid, opposite the supporting neighbour; for a WEST
      // neighbour it is EAST.
      final Direction clickedFace = outward.getOpposite();
      final double distance = start.distanceToSqr(hit);
      // When the ray crosses several supported faces, the nearest crossing wins.
      if (best == null || distance < best.distanceSquared()) {
        best = new MicroHit(new MicroPos(x, y, z), clickedFace, hit, distance);
      }
    }
    return best;
  }

  /**
   * Caps at the largest double below 1.0 so that a coordinate of exactly 1.0 floors into cell 6,
   * not 7.
   */
  private static double clampUnitForCell(final double value) {
    return Mth.clamp(value, 0.0, Math.nextDown(1.0));
  }

  private static Direction determineFace(
      final AABB box, final Vec3 hit, final Vec3 start, final Vec3 end) {
    // Checked in this order, so on an edge or corner X faces win over Y faces, and Y faces over Z
    // faces.
    if (Math.abs(hit.x - box.minX) < FACE_EPSILON) {
      return Direction.WEST;
    }
    if (Math.abs(hit.x - box.maxX) < FACE_EPSILON) {
      return Direction.EAST;
    }
    if (Math.abs(hit.y - box.minY) < FACE_EPSILON) {
      return Direction.DOWN;
    }
    if (Math.abs(hit.y - box.maxY) < FACE_EPSILON) {
      return Direction.UP;
    }
    if (Math.abs(hit.z - box.minZ) < FACE_EPSILON) {
      return Direction.NORTH;
    }
    if (Math.abs(hit.z - box.maxZ) < FACE_EPSILON) {
      return Direction.SOUTH;
    }

    // If the hit is not within tolerance of any face, the face opposing the dominant travel axis
    // is used; ties favour X, then Y.
    final Vec3 delta = end.subtract(start);
    final double ax = Math.abs(delta.x);
    final double ay = Math.abs(delta.y);
    final double az = Math.abs(delta.z);
    if (ax >= ay && ax >= az) {
      return delta.x > 0 ? Direction.WEST : Direction.EAST;
    }
    if (ay >= ax && ay >= az) {
      return delta.y > 0 ? Direction.DOWN : Direction.UP;
    }
    return delta.z > 0 ? Direction.NORTH : Direction.SOUTH;
  }
}
