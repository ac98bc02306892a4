/*
 * Registers a block entity type for each of eight blocks under the galtaria namespace through a
 * NeoForge DeferredRegister. Each holder's supplier pairs a block entity constructor with the one
 * block from ModBlocks it is valid for. That block is looked up with get() only when the supplier
 * runs at registry time, so the blocks must already exist. register must be hooked to the mod
 * event bus for any of these holders to resolve.
 */
package dev.galtaria.registry;

import dev.galtaria.blockentity.MicroFluidBridgeBlockEntity;
import dev.galtaria.blockentity.MicroKineticBridgeBlockEntity;
import dev.galtaria.blockentity.PrecisionFluidCouplerBlockEntity;
import dev.galtaria.blockentity.PrecisionItemCouplerBlockEntity;
import dev.galtaria.blockentity.PrecisionKineticCouplerBlockEntity;
import dev.galtaria.blockentity.PrecisionRedstonePortBlockEntity;
import dev.galtaria.blockentity.PrecisionSpaceBlockEntity;
import dev.galtaria.blockentity.UniversalPrecisionPortBlockEntity;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModBlockEntities {
    /**
     * Entries are only queued here; they become registry entries once register(bus) has attached
     * this register and the registry event runs.
     */
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "galtaria");

    /**
     * The registry name matches the block's own id. Builder.of lists the only block this type is
     * valid for, and build(null) passes no data fixer type.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<PrecisionSpaceBlockEntity>> PRECISION_SPACE =
            BLOCK_ENTITIES.register("precision_engineering_space", () ->
                    BlockEntityType.Builder.of(
                            PrecisionSpaceBlockEntity::new,
                            ModBlocks.PRECISION_SPACE.get()
                    ).build(null));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<PrecisionKineticCouplerBlockEntity>> PRECISION_KINETIC_COUPLER =
            BLOCK_ENTITIES.register("precision_kinetic_coupler", () ->
                    BlockEntityType.Builder.of(
                            PrecisionKineticCouplerBlockEntity::new,
                            ModBlocks.PRECISION_KINETIC_COUPLER.get()
                    ).build(null));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<PrecisionItemCouplerBlockEntity>> PRECISION_ITEM_COUPLER =
            BLOCK_ENTITIES.register("precision_item_coupler", () ->
                    BlockEntityType.Builder.of(
                            PrecisionItemCouplerBlockEntity::new,
                            ModBlocks.PRECISION_ITEM_COUPLER.get()
                    ).build(null));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<PrecisionFluidCouplerBlockEntity>> PRECISION_FLUID_COUPLER =
            BLOCK_ENTITIES.register("precision_fluid_coupler", () ->
                    BlockEntityType.Builder.of(
                            PrecisionFluidCouplerBlockEntity::new,
                            ModBlocks.PRECISION_FLUID_COUPLER.get()
                    ).build(null));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<PrecisionRedstonePortBlockEntity>> PRECISION_REDSTONE_PORT =
            BLOCK_ENTITIES.register("precision_redstone_port", () ->
                    BlockEntityType.Builder.of(
                            PrecisionRedstonePortBlockEntity::new,
                            ModBlocks.PRECISION_REDSTONE_PORT.get()
                    ).build(null));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<UniversalPrecisionPortBlockEntity>> UNIVERSAL_PRECISION_PORT =
            BLOCK_ENTITIES.register("universal_precision_port", () ->
                    BlockEntityType.Builder.of(
                            UniversalPrecisionPortBlockEntity::new,
                            ModBlocks.UNIVERSAL_PRECISION_PORT.get()
                    ).build(null));

    /**
     * The two bridge types follow the same pattern, each tied to its own bridge block from
     * ModBlocks.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<MicroFluidBridgeBlockEntity>> MICRO_FLUID_BRIDGE =
            BLOCK_ENTITIES.register("micro_fluid_bridge", () ->
                    BlockEntityType.Builder.of(
                            MicroFluidBridgeBlockEntity::new,
                            ModBlocks.MICRO_FLUID_BRIDGE.get()
                    ).build(null));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<MicroKineticBridgeBlockEntity>> MICRO_KINETIC_BRIDGE =
            BLOCK_ENTITIES.register("micro_kinetic_bridge", () ->
                    BlockEntityType.Builder.of(
                            MicroKineticBridgeBlockEntity::new,
                            ModBlocks.MICRO_KINETIC_BRIDGE.get()
                    ).build(null));

    private ModBlockEntities() {
    }

    /**
     * Call once with the mod event bus during mod setup, before the registry event fires;
     * otherwise every holder here stays empty.
     */
    public static void register(IEventBus bus) {
        BLOCK_ENTITIES.register(bus);
    }
}
