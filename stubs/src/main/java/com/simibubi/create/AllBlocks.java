// Stand-in for Create's block list: the Create blocks the jobs use, registered under the "create" namespace.
package com.simibubi.create;

import com.simibubi.create.content.fluids.pipes.FluidPipeBlock;
import com.simibubi.create.content.kinetics.belt.BeltBlock;
import com.simibubi.create.content.kinetics.crusher.CrushingWheelBlock;
import com.simibubi.create.content.kinetics.gearbox.GearboxBlock;
import com.simibubi.create.content.kinetics.millstone.MillstoneBlock;
import com.simibubi.create.content.kinetics.mixer.MechanicalMixerBlock;
import com.simibubi.create.content.kinetics.motor.CreativeMotorBlock;
import com.simibubi.create.content.kinetics.press.MechanicalPressBlock;
import com.simibubi.create.content.kinetics.simpleRelays.CogWheelBlock;
import com.simibubi.create.content.kinetics.simpleRelays.ShaftBlock;
import com.simibubi.create.content.kinetics.simpleRelays.encased.EncasedCogwheelBlock;
import com.simibubi.create.content.kinetics.transmission.ClutchBlock;
import com.simibubi.create.content.kinetics.transmission.GearshiftBlock;
import com.simibubi.create.content.redstone.link.RedstoneLinkBlock;
import java.util.function.Function;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public final class AllBlocks {
    /** A registered Create block. */
    public static final class BlockEntry<T extends Block> {
        private final ResourceLocation id;
        private final T block;

        private BlockEntry(ResourceLocation id, T block) {
            this.id = id;
            this.block = block;
        }

        public T get() {
            return block;
        }

        public ResourceLocation getId() {
            return id;
        }

        public boolean has(BlockState state) {
            return state != null && state.getBlock() == block;
        }

        public BlockState getDefaultState() {
            return block.defaultBlockState();
        }
    }

    public static final BlockEntry<ShaftBlock> SHAFT = register("shaft", ShaftBlock::new);
    public static final BlockEntry<CogWheelBlock> COGWHEEL = register("cogwheel", CogWheelBlock::small);
    public static final BlockEntry<CogWheelBlock> LARGE_COGWHEEL = register("large_cogwheel", CogWheelBlock::large);
    public static final BlockEntry<EncasedCogwheelBlock> ANDESITE_ENCASED_COGWHEEL =
            register("andesite_encased_cogwheel", p -> new EncasedCogwheelBlock(p, false));
    public static final BlockEntry<GearboxBlock> GEARBOX = register("gearbox", GearboxBlock::new);
    public static final BlockEntry<ClutchBlock> CLUTCH = register("clutch", ClutchBlock::new);
    public static final BlockEntry<GearshiftBlock> GEARSHIFT = register("gearshift", GearshiftBlock::new);
    public static final BlockEntry<CreativeMotorBlock> CREATIVE_MOTOR = register("creative_motor", CreativeMotorBlock::new);
    public static final BlockEntry<BeltBlock> BELT = register("belt", BeltBlock::new);
    public static final BlockEntry<FluidPipeBlock> FLUID_PIPE = register("fluid_pipe", FluidPipeBlock::new);
    public static final BlockEntry<RedstoneLinkBlock> REDSTONE_LINK = register("redstone_link", RedstoneLinkBlock::new);
    public static final BlockEntry<MillstoneBlock> MILLSTONE = register("millstone", MillstoneBlock::new);
    public static final BlockEntry<CrushingWheelBlock> CRUSHING_WHEEL = register("crushing_wheel", CrushingWheelBlock::new);
    public static final BlockEntry<MechanicalPressBlock> MECHANICAL_PRESS = register("mechanical_press", MechanicalPressBlock::new);
    public static final BlockEntry<MechanicalMixerBlock> MECHANICAL_MIXER = register("mechanical_mixer", MechanicalMixerBlock::new);

    private AllBlocks() {
    }

    private static <T extends Block> BlockEntry<T> register(String name, Function<BlockBehaviour.Properties, T> factory) {
        ResourceLocation id = Create.asResource(name);
        // Every block here gets the same properties, strength 1.5 with no occlusion; Create builds
        // its blocks with properties of their own.
        T block = factory.apply(BlockBehaviour.Properties.of().strength(1.5F).noOcclusion());
        Registry.register(BuiltInRegistries.BLOCK, id, block);
        return new BlockEntry<>(id, block);
    }

    /** Forces the registration above. */
    public static void register() {
    }
}
