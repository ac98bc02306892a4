// Stand-in for Create's block-entity type list, registered under the "create" namespace.
package com.simibubi.create;

import com.simibubi.create.content.fluids.pipes.FluidPipeBlockEntity;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import com.simibubi.create.content.kinetics.belt.BeltBlockEntity;
import com.simibubi.create.content.kinetics.motor.CreativeMotorBlockEntity;
import com.simibubi.create.content.kinetics.simpleRelays.SimpleKineticBlockEntity;
import com.simibubi.create.content.redstone.link.RedstoneLinkBlockEntity;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

public final class AllBlockEntityTypes {
    /**
     * Gearbox, clutch, gearshift and the encased cogwheel share this simple kinetic type in this
     * stub; Create registers each of them under a block-entity type of its own.
     */
    public static final BlockEntityType<KineticBlockEntity> SIMPLE_KINETIC = register("simple_kinetic",
            BlockEntityType.Builder.<KineticBlockEntity>of((pos, state) -> new SimpleKineticBlockEntity(AllBlockEntityTypes.SIMPLE_KINETIC, pos, state),
                    AllBlocks.SHAFT.get(), AllBlocks.COGWHEEL.get(), AllBlocks.LARGE_COGWHEEL.get(),
                    AllBlocks.ANDESITE_ENCASED_COGWHEEL.get(), AllBlocks.GEARBOX.get(), AllBlocks.CLUTCH.get(),
                    AllBlocks.GEARSHIFT.get()));
    public static final BlockEntityType<CreativeMotorBlockEntity> MOTOR = register("motor",
            BlockEntityType.Builder.of((pos, state) -> new CreativeMotorBlockEntity(AllBlockEntityTypes.MOTOR, pos, state),
                    AllBlocks.CREATIVE_MOTOR.get()));
    public static final BlockEntityType<BeltBlockEntity> BELT = register("belt",
            BlockEntityType.Builder.of((pos, state) -> new BeltBlockEntity(AllBlockEntityTypes.BELT, pos, state),
                    AllBlocks.BELT.get()));
    public static final BlockEntityType<FluidPipeBlockEntity> FLUID_PIPE = register("fluid_pipe",
            BlockEntityType.Builder.of((pos, state) -> new FluidPipeBlockEntity(AllBlockEntityTypes.FLUID_PIPE, pos, state),
                    AllBlocks.FLUID_PIPE.get()));
    public static final BlockEntityType<RedstoneLinkBlockEntity> REDSTONE_LINK = register("redstone_link",
            BlockEntityType.Builder.of((pos, state) -> new RedstoneLinkBlockEntity(AllBlockEntityTypes.REDSTONE_LINK, pos, state),
                    AllBlocks.REDSTONE_LINK.get()));

    private AllBlockEntityTypes() {
    }

    private static <T extends BlockEntity> BlockEntityType<T> register(String name, BlockEntityType.Builder<T> builder) {
        BlockEntityType<T> type = builder.build(null);
        Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE, Create.asResource(name), type);
        return type;
    }

    /** Forces the registration above. */
    public static void register() {
    }

}
