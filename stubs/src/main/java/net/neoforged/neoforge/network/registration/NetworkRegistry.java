// Stand-in for NeoForge's payload registry: every registered payload type with its codec, handler and direction.
package net.neoforged.neoforge.network.registration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

import org.jetbrains.annotations.Nullable;

public final class NetworkRegistry {
    /** Which way a payload may travel. */
    public enum Flow {
        TO_SERVER,
        TO_CLIENT;

        public boolean toServer() {
            return this == TO_SERVER;
        }

        public boolean toClient() {
            return this == TO_CLIENT;
        }
    }

    /** One registered payload type. */
    public record PayloadRegistration<T extends CustomPacketPayload>(
            CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
            IPayloadHandler<T> handler,
            Flow flow,
            String version) {
    }

    /**
     * Each id maps to exactly one registration with a single direction. NeoForge also lets a
     * payload be registered for both directions, which this stub cannot express.
     */
    private static final Map<ResourceLocation, PayloadRegistration<?>> PAYLOADS = new LinkedHashMap<>();

    private NetworkRegistry() {
    }

    static synchronized <T extends CustomPacketPayload> void register(PayloadRegistration<T> registration) {
        ResourceLocation id = registration.type().id();
        if (PAYLOADS.containsKey(id)) {
            throw new IllegalStateException("Payload " + id + " is already registered");
        }
        PAYLOADS.put(id, registration);
    }

    @Nullable
    public static synchronized PayloadRegistration<?> get(ResourceLocation id) {
        return PAYLOADS.get(id);
    }

    public static synchronized List<PayloadRegistration<?>> getAll() {
        return new ArrayList<>(PAYLOADS.values());
    }
}
