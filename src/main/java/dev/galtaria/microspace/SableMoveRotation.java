/*
 * Picks the block rotation for a move that leaves a Sable sub-level for the plain world, snapping
 * the sub-level's yaw to a quarter turn. A move that does not start in a sub-level, or that lands
 * inside one, gets no rotation.
 */
package dev.galtaria.microspace;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.SubLevel;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Rotation;

import org.joml.Quaterniond;

/** Derives the rotation applied when a Sable disassembly enters the world. */
public final class SableMoveRotation {
    private static final double NINETY = Math.PI / 2.0;

    private SableMoveRotation() {
    }

    public static Rotation disassemblyRotation(
            ServerLevel originLevel, ServerLevel resultingLevel, BlockPos oldPos, BlockPos newPos) {
        SubLevel source = Sable.HELPER.getContaining(originLevel, oldPos);
        if (source == null) {
            return Rotation.NONE;
        }

        SubLevel destination = Sable.HELPER.getContaining(resultingLevel, newPos);
        if (destination != null) {
            return Rotation.NONE;
        }

        // Snap the sub-level's yaw to the nearest quarter turn.
        Quaterniond orientation = source.logicalPose().orientation();
        // For a rotation purely about Y, the quaternion's y and w hold the half-angle sine and
        // cosine, so doubling atan2 recovers the angle; negating y flips its sign.
        double yaw = 2.0 * Math.atan2(-orientation.y(), orientation.w());
        // Adding 0.5 before floor rounds to the nearest quarter turn: a yaw of 100 degrees is 1.11
        // quarter turns, floor(1.61) is 1, negated to -1, and floorMod maps that to 3,
        // CLOCKWISE_90.
        int turns = -(int) Math.floor((yaw / NINETY) + 0.5);
        return switch (Math.floorMod(turns, 4)) {
            case 0 -> Rotation.NONE;
            case 1 -> Rotation.COUNTERCLOCKWISE_90;
            case 2 -> Rotation.CLOCKWISE_180;
            case 3 -> Rotation.CLOCKWISE_90;
            default -> throw new AssertionError("Unreachable quarter-turn");
        };
    }
}
