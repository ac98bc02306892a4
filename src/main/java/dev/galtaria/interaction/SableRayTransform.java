package dev.galtaria.interaction;

import dev.ryanhcode.sable.companion.SableCompanion;
import dev.ryanhcode.sable.companion.SubLevelAccess;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** Produces a player's sight-line expressed in the frame of the sub-level that owns a host block. */
public final class SableRayTransform {

  private SableRayTransform() {}

  /**
   * The player's eye ray of length {@code reach}, transformed into the host's sub-level frame when
   * the host lies in a sub-level the player is not in. Falls back to the untransformed ray on error.
   */
  public static Ray toOwningSpace(
      final Level level,
      final BlockPos hostPos,
      final Player player,
      final double reach) {

    final Vec3 start = player.getEyePosition();
    // The view vector is taken at partial tick 1; the end lies reach blocks from the eye.
    final Vec3 end = start.add(player.getViewVector(1.F).scale(reach));

    try {
      // A host outside every sub-level is already in world coordinates.
      final SubLevelAccess hostSpace = SableCompanion.INSTANCE.getContaining(level, hostPos);
      if (hostSpace == null) {
        return new Ray(start, end);
      }

      final SubLevelAccess playerSpace = SableCompanion.INSTANCE.getContaining(player);
      // Sub-levels are compared by unique id; a player outside any sub-level never counts as
      // local.
      final boolean alreadyLocal =
          playerSpace != null
              && hostSpace.getUniqueId().equals(playerSpace.getUniqueId());
      if (alreadyLocal) {
        return new Ray(start, end);
      }

      // The player is not in the host's sub-level. Move the ray into that sub-level's coordinates.
      return new Ray(
          hostSpace.logicalPose().transformPositionInverse(start),
          hostSpace.logicalPose().transformPositionInverse(end));
    } catch (Throwable ignored) {
      // Any failure from the companion API yields the world-frame ray instead of propagating.
      return new Ray(start, end);
    }
  }

  public record Ray(Vec3 start, Vec3 end) {}
}
