/*
 * Turns mouse-wheel movement over a Create creative motor inside a precision space into a network
 * message to the server, while either hand holds the engineering tool. The targeted micro cell
 * comes from EngineeringModeClient when that mode is active. Otherwise it comes from the vanilla
 * crosshair block hit refined by MicroRaycaster. Each path ends by sending a
 * MicroMotorScrollPayload with the host position, the cell index and the step, then cancelling the
 * event.
 */
package dev.galtaria.client;

import com.simibubi.create.AllBlocks;

import dev.galtaria.block.PrecisionSpaceBlock;
import dev.galtaria.blockentity.PrecisionSpaceBlockEntity;
import dev.galtaria.interaction.MicroHit;
import dev.galtaria.interaction.MicroRaycaster;
import dev.galtaria.network.MicroMotorScrollPayload;
import dev.galtaria.registry.ModItems;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "galtaria", value = Dist.CLIENT)
public final class MicroCreateInputEvents {
    private MicroCreateInputEvents() {
    }

    // Scrolling over a micro creative motor while holding the engineering tool sends one
    // step (+1 or -1) per wheel event to the server and consumes the event.
    @SubscribeEvent
    public static void onMouseScrolled(InputEvent.MouseScrollingEvent event) {
        var minecraft = Minecraft.getInstance();
        // With a screen open or no player or level, the wheel keeps its normal behaviour.
        if (minecraft.screen != null || minecraft.player == null || minecraft.level == null) {
            return;
        }
        if (!minecraft.player.getMainHandItem().is(ModItems.ENGINEERING_TOOL.get())
                && !minecraft.player.getOffhandItem().is(ModItems.ENGINEERING_TOOL.get())) {
            return;
        }
        // In engineering mode the target comes from the mode's current host and hit.
        if (EngineeringModeClient.isActive()) {
            BlockPos hostPos = EngineeringModeClient.getHostPos();
            MicroHit hit = EngineeringModeClient.getCurrentHit();
            // In engineering mode there is no fallback to raycasting; a missing host, hit or block
            // entity ends handling here.
            if (hostPos == null || hit == null || !(minecraft.level.getBlockEntity(hostPos) instanceof PrecisionSpaceBlockEntity space)) return;
            if (!AllBlocks.CREATIVE_MOTOR.has(space.getState(hit.pos()))) return;
            // Only the sign of the delta counts, e.g. a delta of 3.0 still gives 1.
            int steps = event.getScrollDeltaY() > 0.0D ? 1 : event.getScrollDeltaY() < 0.0D ? -1 : 0;
            if (steps == 0) return;
            PacketDistributor.sendToServer(new MicroMotorScrollPayload(hostPos, hit.pos().index(), steps));
            // Cancelling stops the default handling of this wheel event, such as the hotbar
            // scroll.
            event.setCanceled(true);
            return;
        }

        // Outside engineering mode, the crosshair must rest on a block.
        if (!(minecraft.hitResult instanceof BlockHitResult hostHit)) return;
        // The block type is checked before the block entity lookup, so only precision space hosts
        // go on to the micro raycast.
        if (!(minecraft.level.getBlockState(hostHit.getBlockPos()).getBlock() instanceof PrecisionSpaceBlock)) return;
        if (!(minecraft.level.getBlockEntity(hostHit.getBlockPos()) instanceof PrecisionSpaceBlockEntity space)) return;
        // Refines the host block hit down to the micro cell the player is looking at.
        MicroHit hit = MicroRaycaster.raycast(minecraft.level, hostHit.getBlockPos(), minecraft.player, space);
        if (hit == null || !AllBlocks.CREATIVE_MOTOR.has(space.getState(hit.pos()))) return;

        int steps = event.getScrollDeltaY() > 0.0D ? 1 : event.getScrollDeltaY() < 0.0D ? -1 : 0;
        if (steps == 0) return;
        // Sends the cell's index rather than the MicroPos, alongside the host block position.
        PacketDistributor.sendToServer(new MicroMotorScrollPayload(hostHit.getBlockPos(), hit.pos().index(), steps));
        event.setCanceled(true);
    }
}
