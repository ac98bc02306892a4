// Stand-in for NeoForge's RegisterCapabilitiesEvent: mod-bus event where mods attach capability providers to block-entity types.
package net.neoforged.neoforge.capabilities;

import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.Event;

public class RegisterCapabilitiesEvent extends Event {
    public RegisterCapabilitiesEvent() {
    }

    /** Adds a provider answering {@code capability} for block entities of {@code type}. */
    public <T, C, BE extends BlockEntity> void registerBlockEntity(
            BlockCapability<T, C> capability,
            BlockEntityType<BE> type,
            ICapabilityProvider<? super BE, C, T> provider) {
        capability.registerBlockEntity(type, provider);
    }

    /** Whether a provider of {@code capability} is registered for {@code type}. */
    public boolean isBlockEntityRegistered(BlockCapability<?, ?> capability, BlockEntityType<?> type) {
        return capability.hasProviderFor(type);
    }
}
