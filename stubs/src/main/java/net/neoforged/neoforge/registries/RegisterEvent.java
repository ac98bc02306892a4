// Stand-in for NeoForge's RegisterEvent: posted on the mod bus once per registry so mods add their entries.
package net.neoforged.neoforge.registries;

import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.Event;

public class RegisterEvent extends Event {
    private final ResourceKey<? extends Registry<?>> registryKey;
    private final Registry<?> registry;

    /** The host posts one per registry, e.g. {@code new RegisterEvent(Registries.BLOCK, BuiltInRegistries.BLOCK)}. */
    public RegisterEvent(ResourceKey<? extends Registry<?>> registryKey, Registry<?> registry) {
        this.registryKey = registryKey;
        this.registry = registry;
    }

    public ResourceKey<? extends Registry<?>> getRegistryKey() {
        return registryKey;
    }

    /** The registry of this event when its key is {@code key}, else null. */
    @SuppressWarnings("unchecked")
    public <T> Registry<T> getRegistry(ResourceKey<? extends Registry<T>> key) {
        return registryKey.equals(key) ? (Registry<T>) registry : null;
    }

    /**
     * Registers the supplied value under {@code name} when this event is for {@code key} (otherwise
     * does nothing) and returns the registered value (null when the key did not match).
     */
    public <T> T register(ResourceKey<? extends Registry<T>> key, ResourceLocation name, Supplier<T> valueSupplier) {
        Registry<T> target = getRegistry(key);
        if (target == null) {
            return null;
        }
        T value = valueSupplier.get();
        if (value == null) {
            throw new IllegalStateException("Registry entry " + name + " supplied null");
        }
        Registry.register(target, name, value);
        return value;
    }
}
