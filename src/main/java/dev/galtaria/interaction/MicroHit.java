package dev.galtaria.interaction;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;

/**
 * An intersection between a ray and a micro-cell.
 *
 * @param pos the hit micro-cell
 * @param face the face that was hit
 * @param location precise hit location
 * @param distanceSquared squared distance from the ray origin
 */
public record MicroHit(MicroPos pos, Direction face, Vec3 location, double distanceSquared) {
}
