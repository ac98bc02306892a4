/*
 * Declares the mod's nine blocks under the galtaria namespace through a NeoForge DeferredRegister,
 * each created lazily by a supplier with its own properties. The precision space is the softest
 * and cannot be pushed by pistons, the couplers and ports are harder, and the three bridge blocks
 * cannot be mined or blown up. All nine skip occlusion. Other registries, such as the block entity
 * types, reach these holders with get(), so register(bus) must run first.
 */
package dev.galtaria.registry;

import dev.galtaria.block.MicroFluidBridgeBlock;
import dev.galtaria.block.MicroKineticBridgeBlock;
import dev.galtaria.block.MicroRedstoneBridgeBlock;
import dev.galtaria.block.PrecisionFluidCouplerBlock;
import dev.galtaria.block.PrecisionItemCouplerBlock;
import dev.galtaria.block.PrecisionKineticCouplerBlock;
import dev.galtaria.block.PrecisionRedstonePortBlock;
import dev.galtaria.block.PrecisionSpaceBlock;
import dev.galtaria.block.UniversalPrecisionPortBlock;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModBlocks {
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("galtaria");

    /**
     * Hardness 1.5 and blast resistance 6; PushReaction.BLOCK stops pistons from moving it, and
     * noOcclusion keeps it from hiding the faces of neighbouring blocks.
     */
    public static final DeferredBlock<PrecisionSpaceBlock> PRECISION_SPACE =
            BLOCKS.register("precision_engineering_space", () -> new PrecisionSpaceBlock(
                    BlockBehaviour.Properties.of()
                            .mapColor(MapColor.METAL)
                            .strength(1.5F, 6.0F)
                            .pushReaction(PushReaction.BLOCK)
                            .noOcclusion()
            ));

    /**
     * Couplers and ports share hardness 2.5 and blast resistance 6, so they take longer to mine
     * than the precision space.
     */
    public static final DeferredBlock<PrecisionKineticCouplerBlock> PRECISION_KINETIC_COUPLER =
            BLOCKS.register("precision_kinetic_coupler", () -> new PrecisionKineticCouplerBlock(
                    BlockBehaviour.Properties.of()
                            .mapColor(MapColor.METAL)
                            .strength(2.5F, 6.0F)
                            .noOcclusion()
            ));

    public static final DeferredBlock<PrecisionItemCouplerBlock> PRECISION_ITEM_COUPLER =
            BLOCKS.register("precision_item_coupler", () -> new PrecisionItemCouplerBlock(
                    BlockBehaviour.Properties.of()
                            .mapColor(MapColor.METAL)
                            .strength(2.5F, 6.0F)
                            .noOcclusion()
            ));

    public static final DeferredBlock<PrecisionFluidCouplerBlock> PRECISION_FLUID_COUPLER =
            BLOCKS.register("precision_fluid_coupler", () -> new PrecisionFluidCouplerBlock(
                    BlockBehaviour.Properties.of()
                            .mapColor(MapColor.METAL)
                            .strength(2.5F, 6.0F)
                            .noOcclusion()
            ));

    public static final DeferredBlock<PrecisionRedstonePortBlock> PRECISION_REDSTONE_PORT =
            BLOCKS.register("precision_redstone_port", () -> new PrecisionRedstonePortBlock(
                    BlockBehaviour.Properties.of()
                            .mapColor(MapColor.METAL)
                            .strength(2.5F, 6.0F)
                            .noOcclusion()
            ));

    public static final DeferredBlock<UniversalPrecisionPortBlock> UNIVERSAL_PRECISION_PORT =
            BLOCKS.register("universal_precision_port", () -> new UniversalPrecisionPortBlock(
                    BlockBehaviour.Properties.of()
                            .mapColor(MapColor.METAL)
                            .strength(2.5F, 6.0F)
                            .noOcclusion()
            ));

    /**
     * Hardness -1 makes the bridge impossible to mine in survival, and a blast resistance of
     * 3600000 matches bedrock's, so explosions do not destroy it either.
     */
    public static final DeferredBlock<MicroRedstoneBridgeBlock> MICRO_REDSTONE_BRIDGE =
            BLOCKS.register("micro_redstone_bridge", () -> new MicroRedstoneBridgeBlock(
                    BlockBehaviour.Properties.of()
                            .mapColor(MapColor.METAL)
                            .strength(-1.0F, 3600000.0F)
                            .noOcclusion()
            ));

    public static final DeferredBlock<MicroFluidBridgeBlock> MICRO_FLUID_BRIDGE =
            BLOCKS.register("micro_fluid_bridge", () -> new MicroFluidBridgeBlock(
                    BlockBehaviour.Properties.of()
                            .mapColor(MapColor.METAL)
                            .strength(-1.0F, 3600000.0F)
                            .noOcclusion()
            ));

    public static final DeferredBlock<MicroKineticBridgeBlock> MICRO_KINETIC_BRIDGE =
            BLOCKS.register("micro_kinetic_bridge", () -> new MicroKineticBridgeBlock(
                    BlockBehaviour.Properties.of()
                            .mapColor(MapColor.METAL)
                            .strength(-1.0F, 3600000.0F)
                            .noOcclusion()
            ));

    private ModBlocks() {
    }

    /**
     * Call with the mod event bus so the queued blocks are created and registered.
     */
    public static void register(IEventBus bus) {
        BLOCKS.register(bus);
    }
}
