package dev.galtaria.client;

import dev.galtaria.compat.create.EngineeringGoggleBridge;
import dev.galtaria.registry.ModBlockEntities;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

/**
 * Client start-up, registered only on the client distribution: the precision space renderer and
 * the goggle provider that reads engineering mode.
 */
@EventBusSubscriber(modid = "galtaria", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class GaltaRiaClient {
    private GaltaRiaClient() {
    }

    @SubscribeEvent
    public static void onRegisterRenderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerBlockEntityRenderer(ModBlockEntities.PRECISION_SPACE.get(), PrecisionSpaceRenderer::new);
        EngineeringGoggleBridge.installClientProvider(EngineeringGoggleClientBridge.INSTANCE);
    }
}
