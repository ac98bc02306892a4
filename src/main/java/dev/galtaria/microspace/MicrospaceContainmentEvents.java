/*
 * Edits explosion and entity-spawn events on server levels so microspace backends stay intact.
 * Explosions skip every position inside an active backend or holding a precision-space block. A
 * joining item entity is cancelled whenever the microspace manager reports that it queued that
 * entity.
 */
package dev.galtaria.microspace;

import dev.galtaria.registry.ModBlocks;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.item.ItemEntity;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;

/** Server-side guards protecting microspace backends from explosions and stray item entities. */
public final class MicrospaceContainmentEvents {
    private MicrospaceContainmentEvents() {
    }

    public static void onExplosionDetonate(ExplosionEvent.Detonate event) {
        if (event.getLevel() instanceof ServerLevel level) {
            // removeIf edits the event's own list, so the removed positions are left unbroken by
            // the blast.
            event.getAffectedBlocks().removeIf(pos ->
                    MicrospaceManager.isActiveBackendPosition(level, pos)
                            || level.getBlockState(pos).is(ModBlocks.PRECISION_SPACE.get()));
        }
    }

    public static void onEntityJoin(EntityJoinLevelEvent event) {
        if (event.getLevel() instanceof ServerLevel level
                && event.getEntity() instanceof ItemEntity itemEntity
                && MicrospaceManager.queueBackendItemEntity(level, itemEntity)) {
            event.setCanceled(true);
        }
    }
}
