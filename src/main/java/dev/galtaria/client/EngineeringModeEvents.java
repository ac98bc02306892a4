/*
 * Routes NeoForge client events into EngineeringModeClient: pre- and post-tick updates,
 * suppression of movement input, cancelling of interactions, the camera-angle override, leaving
 * the mode when the pause screen opens, the hotbar camera swap, and the HUD overlay.
 */
package dev.galtaria.client;

import net.minecraft.client.gui.screens.PauseScreen;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

@EventBusSubscriber(modid = "galtaria", value = Dist.CLIENT)
public final class EngineeringModeEvents {
    private EngineeringModeEvents() {
    }

    @SubscribeEvent
    public static void onClientTickPre(ClientTickEvent.Pre event) {
        EngineeringModeClient.clientTickPre();
    }

    @SubscribeEvent
    public static void onClientTickPost(ClientTickEvent.Post event) {
        EngineeringModeClient.clientTickPost();
    }

    @SubscribeEvent
    public static void onMovementInput(MovementInputUpdateEvent event) {
        EngineeringModeClient.suppressPlayerInput(event.getInput());
    }

    @SubscribeEvent
    public static void onInteraction(InputEvent.InteractionKeyMappingTriggered event) {
        // A handled press is cancelled and does not swing the arm, so vanilla never acts on it.
        if (EngineeringModeClient.handleInteraction(event.isAttack(), event.isUseItem(), event.isPickBlock(), event.getHand())) {
            event.setSwingHand(false);
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onCameraAngles(ViewportEvent.ComputeCameraAngles event) {
        if (!EngineeringModeClient.isActive()) {
            return;
        }
        // The event's own angles are the defaults, so they pass through unchanged if
        // updateCameraAngles returns early.
        float[] angles = new float[]{event.getYaw(), event.getPitch()};
        EngineeringModeClient.updateCameraAngles(angles);
        event.setYaw(angles[0]);
        event.setPitch(angles[1]);
    }

    @SubscribeEvent
    public static void onOpeningScreen(ScreenEvent.Opening event) {
        // Escape opens the pause screen; while active, that press leaves engineering mode instead
        // of pausing.
        if (EngineeringModeClient.isActive() && event.getScreen() instanceof PauseScreen) {
            EngineeringModeClient.exit();
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onGuiLayerPre(RenderGuiLayerEvent.Pre event) {
        if (EngineeringModeClient.isActive() && VanillaGuiLayers.HOTBAR.equals(event.getName())) {
            EngineeringModeClient.beginHotbarRender();
        }
    }

    @SubscribeEvent
    public static void onGuiLayerPost(RenderGuiLayerEvent.Post event) {
        // There is no active check, so a camera swap is undone even if the mode ended during
        // rendering.
        if (VanillaGuiLayers.HOTBAR.equals(event.getName())) {
            EngineeringModeClient.endHotbarRender();
        }
    }

    @SubscribeEvent
    public static void onRenderGui(RenderGuiEvent.Post event) {
        // Restores the camera a second time after the whole GUI, in case the hotbar layer's Post
        // event did not run.
        EngineeringModeClient.endHotbarRender();
        EngineeringModeClient.renderHud(event.getGuiGraphics());
    }
}
