/*
 * Exercises the kinetic link between a precision space's micro grid and the world around it, using
 * shafts, gearboxes and creative motors. Each test builds a space at HOST and fills cells through
 * MicrospaceManager.setState. Where a coupler is needed, it goes one block out from a face with a
 * shaft two blocks out. world.tick then lets the networks settle before any assert. Speeds and
 * stresses are read both from the space's per-cell view and from the backend block entity that
 * MicrospaceManager.ensure maps each cell to. The last test steps a micro creative motor by a tool
 * click and by scroll payloads, and checks the chat feedback.
 */
package dev.galtaria;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.simibubi.create.AllBlocks;
import com.simibubi.create.api.stress.BlockStressValues;
import com.simibubi.create.content.kinetics.KineticNetwork;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import com.simibubi.create.content.kinetics.base.RotatedPillarKineticBlock;
import com.simibubi.create.content.kinetics.motor.CreativeMotorBlock;
import com.simibubi.create.content.kinetics.motor.CreativeMotorBlockEntity;

import dev.galtaria.blockentity.PrecisionKineticCouplerBlockEntity;
import dev.galtaria.blockentity.PrecisionKineticCouplerBlockEntity.BridgeMode;
import dev.galtaria.blockentity.PrecisionSpaceBlockEntity;
import dev.galtaria.interaction.MicroPos;
import dev.galtaria.kinetics.NativeMicroSourceScaling;
import dev.galtaria.kinetics.NativeMicroSourceScalingMath.CapacityBreakdown;
import dev.galtaria.microspace.MicrospaceManager;
import dev.galtaria.network.MicroMotorScrollPayload;
import dev.galtaria.registry.ModBlocks;
import dev.galtaria.registry.ModItems;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** K1, K2, K3 and M12: couplers and micro creative motors on the stand-in host. */
class KineticsTest {
    static final BlockPos HOST = new BlockPos(0, 5, 0);
    /**
     * EAST_CELL lies on the space's east boundary at x = 6, so a coupler on HOST's east face meets
     * it.
     */
    static final MicroPos EAST_CELL = new MicroPos(6, 3, 3);

    @TempDir
    Path folder;

    /**
     * Fixing the axis lets shafts placed in a row along that axis connect to each other.
     */
    static BlockState shaft(Direction.Axis axis) {
        return AllBlocks.SHAFT.getDefaultState().setValue(RotatedPillarKineticBlock.AXIS, axis);
    }

    /**
     * Creative motor whose output faces the given direction.
     */
    static BlockState motor(Direction facing) {
        return AllBlocks.CREATIVE_MOTOR.getDefaultState().setValue(CreativeMotorBlock.FACING, facing);
    }

    /** A coupler on the space's face with an outside shaft beyond it. */
    static PrecisionKineticCouplerBlockEntity coupler(TestWorld world, Direction face) {
        // The coupler's axis matches the face axis, so it lines up with the boundary cell inside
        // and the shaft outside; flag 3 updates neighbours and notifies clients.
        world.level.setBlock(HOST.relative(face), ModBlocks.PRECISION_KINETIC_COUPLER.get().defaultBlockState()
                .setValue(RotatedPillarKineticBlock.AXIS, face.getAxis()), 3);
        world.level.setBlock(HOST.relative(face, 2), shaft(face.getAxis()), 3);
        // The cast expects the coupler block entity to exist as soon as the block is set.
        return (PrecisionKineticCouplerBlockEntity) world.level.getBlockEntity(HOST.relative(face));
    }

    static KineticBlockEntity kinetic(TestWorld world, BlockPos pos) {
        return (KineticBlockEntity) world.level.getBlockEntity(pos);
    }

    /**
     * Creates or finds the space's runtime, maps the cell to its backend block position and
     * returns the kinetic block entity there; the cast fails if that cell holds no kinetic block.
     */
    static KineticBlockEntity backend(PrecisionSpaceBlockEntity space, TestWorld world, MicroPos cell) {
        return kinetic(world, MicrospaceManager.ensure(space).position(cell));
    }

    /** Space with a shaft in the east boundary cell; coupler on the east face; a creative motor outside (-16 rpm). */
    static PrecisionKineticCouplerBlockEntity forwardSetup(TestWorld world, PrecisionSpaceBlockEntity space) {
        MicrospaceManager.setState(space, EAST_CELL, shaft(Direction.Axis.X));
        PrecisionKineticCouplerBlockEntity coupler = coupler(world, Direction.EAST);
        // The motor sits three blocks east and faces west, so the chain runs motor, shaft,
        // coupler, east boundary cell.
        world.level.setBlock(HOST.relative(Direction.EAST, 3), motor(Direction.WEST), 3);
        return coupler;
    }

    /** Space whose micro motor at (3,3,3) turns a gearbox in the east boundary cell and shafts to the south boundary. */
    static PrecisionSpaceBlockEntity reverseSetup(TestWorld world) {
        PrecisionSpaceBlockEntity space = world.placeSpace(HOST);
        // The motor drives shafts at x 4 and 5 into a gearbox in EAST_CELL, which turns the drive
        // onto the z axis.
        MicrospaceManager.setState(space, new MicroPos(3, 3, 3), motor(Direction.EAST));
        MicrospaceManager.setState(space, new MicroPos(4, 3, 3), shaft(Direction.Axis.X));
        MicrospaceManager.setState(space, new MicroPos(5, 3, 3), shaft(Direction.Axis.X));
        MicrospaceManager.setState(space, EAST_CELL, AllBlocks.GEARBOX.getDefaultState());
        // Shafts at z 4 to 6 carry the line to the south boundary, so both the east and the south
        // face have a kinetic cell behind them.
        for (int z = 4; z <= 6; z++) {
            MicrospaceManager.setState(space, new MicroPos(6, 3, z), shaft(Direction.Axis.Z));
        }
        return space;
    }

    @Test
    void k1ForwardCouplerDrivesTheMicroGridAndCarriesItsStress() {
        // Gives the gearbox an impact of 4 su per rpm; the finally block clears the static map so
        // the value cannot leak into other tests.
        BlockStressValues.IMPACTS.put(AllBlocks.GEARBOX.get(), 4.0);
        try (TestWorld world = new TestWorld(folder)) {
            PrecisionSpaceBlockEntity space = world.placeSpace(HOST);
            // The gearbox at (5,3,3) touches the shaft in EAST_CELL, so it joins the network the
            // coupler drives.
            MicrospaceManager.setState(space, new MicroPos(5, 3, 3), AllBlocks.GEARBOX.getDefaultState());
            PrecisionKineticCouplerBlockEntity coupler = forwardSetup(world, space);
            // Twenty ticks let the networks form and speed spread before anything is read.
            world.tick(20);

            KineticBlockEntity outside = kinetic(world, HOST.relative(Direction.EAST, 2));
            assertEquals(BridgeMode.FORWARD, coupler.getBridgeMode());
            // The space's recorded speed for the boundary cell must match what the backend block
            // itself reports.
            assertEquals(-16, space.getKineticSpeed(EAST_CELL.index()));
            assertEquals(-16, backend(space, world, EAST_CELL).getSpeed());
            // The gearbox (4 su/rpm at 16 rpm) loads the outside network.
            KineticNetwork outsideNetwork = outside.getOrCreateNetwork();
            // 4 su/rpm × 16 rpm = 64, counted against the outside network.
            assertEquals(64, outsideNetwork.getCurrentStress());
            // 1024 is the capacity the outside creative motor supplies; the space's stress readout
            // for the boundary cell shows the same 64.
            assertEquals(1024, outsideNetwork.getCurrentCapacity());
            assertEquals(64, space.getKineticStress(EAST_CELL.index()));
        } finally {
            BlockStressValues.IMPACTS.clear();
        }
    }

    @Test
    void k2MicroMotorDrivesOutsideAndTheLowerFaceLeads() {
        try (TestWorld world = new TestWorld(folder)) {
            // Both couplers are placed after the micro grid is built, so the ticks decide which
            // face exports.
            PrecisionSpaceBlockEntity space = reverseSetup(world);
            PrecisionKineticCouplerBlockEntity east = coupler(world, Direction.EAST);
            PrecisionKineticCouplerBlockEntity south = coupler(world, Direction.SOUTH);
            world.tick(20);

            assertEquals(BridgeMode.REVERSE, south.getBridgeMode());
            // (6,3,6) is the last shaft, on the south boundary; only the size of its speed is
            // checked, not its sign.
            float microSpeed = backend(space, world, new MicroPos(6, 3, 6)).getSpeed();
            assertEquals(16, Math.abs(microSpeed));
            // The outside south shaft matches the micro speed exactly, sign included.
            assertEquals(microSpeed, kinetic(world, HOST.relative(Direction.SOUTH, 2)).getSpeed());
            // With two faces able to export, the east coupler stands by and names SOUTH as leader,
            // so its outside shaft stays still.
            assertEquals(BridgeMode.STANDBY, east.getBridgeMode());
            assertEquals(Direction.SOUTH, east.getArbitrationLeaderFace());
            assertEquals(0, kinetic(world, HOST.relative(Direction.EAST, 2)).getSpeed());
        }
    }

    @Test
    void k3NativeCapacityIsScaledAndImportedIsNot() throws Exception {
        // The config file is written before TestWorld is built, so the 0.125 multiplier is in
        // place when the world starts.
        Files.createDirectories(folder.resolve("serverconfig"));
        Files.writeString(folder.resolve("serverconfig/galtaria-server.toml"), "[kinetics]\nnativeMicroSourceMultiplier = 0.125\n");
        try (TestWorld world = new TestWorld(folder)) {
            PrecisionSpaceBlockEntity space = world.placeSpace(HOST);
            PrecisionKineticCouplerBlockEntity coupler = forwardSetup(world, space);
            // The outside motor turns +16; a native micro motor on the same micro shaft line turns with it.
            ((CreativeMotorBlockEntity) world.level.getBlockEntity(HOST.relative(Direction.EAST, 3))).generatedSpeed.setValue(-16);
            // The micro motor at (5,3,3) faces east into the shaft in EAST_CELL, so one network
            // holds a native micro source and the source imported through the coupler.
            MicrospaceManager.setState(space, new MicroPos(5, 3, 3), motor(Direction.EAST));
            world.tick(20);

            KineticNetwork network = backend(space, world, EAST_CELL).getOrCreateNetwork();
            // Capacity is split by origin: raw native 1024 × 0.125 = 128 effective, while the 1024
            // imported through the coupler stays as it is.
            CapacityBreakdown breakdown = NativeMicroSourceScaling.inspectNetwork(network);
            assertEquals(1024, breakdown.rawNativeCapacity());
            assertEquals(128, breakdown.effectiveNativeCapacity());
            assertEquals(1024, breakdown.importedCapacity());
            // What KineticNetworkMixin makes getActualCapacityOf return for each micro source.
            KineticBlockEntity microMotor = backend(space, world, new MicroPos(5, 3, 3));
            // The block east of EAST_CELL's backend position is the bridge source standing for the
            // coupler inside the backend; scaling leaves its 1024 untouched.
            KineticBlockEntity bridge = kinetic(world, MicrospaceManager.ensure(space).position(EAST_CELL).east());
            assertEquals(128, NativeMicroSourceScaling.scaleActualCapacity(microMotor, network.getActualCapacityOf(microMotor)));
            assertEquals(1024, NativeMicroSourceScaling.scaleActualCapacity(bridge, network.getActualCapacityOf(bridge)));
            // In this setup components render as their key followed by bracketed arguments, with a
            // two-space indent that the contains checks must match exactly.
            List<Component> lines = new ArrayList<>();
            coupler.addToGoggleTooltip(lines, true);
            List<String> text = lines.stream().map(Component::getString).toList();
            assertTrue(text.contains("  goggles.galtaria.kinetic.native_multiplier[0.125]"), text::toString);
            assertTrue(text.contains("  goggles.galtaria.kinetic.effective_native_capacity[128]"), text::toString);
            assertTrue(text.contains("  goggles.galtaria.kinetic.imported_capacity[1024]"), text::toString);
        }
    }

    @Test
    void m12EngineeringToolAndScrollPayloadStepTheMicroMotor() {
        try (TestWorld world = new TestWorld(folder)) {
            PrecisionSpaceBlockEntity space = world.placeSpace(HOST);
            MicroPos cell = new MicroPos(3, 6, 3);
            MicrospaceManager.setState(space, cell, motor(Direction.UP));
            CreativeMotorBlockEntity motor = (CreativeMotorBlockEntity) backend(space, world, cell);
            // The engineering tool goes in the off hand and the main hand is emptied, so the click
            // takes the tool's path.
            world.player.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(ModItems.ENGINEERING_TOOL.get()));
            world.player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);

            // A click on the motor's top face sets its generated speed to 32.
            world.useOnCell(HOST, 3, 6, 3, Direction.UP);
            assertEquals(32, motor.generatedSpeed.getValue());
            // The payload carries the host, the cell index and a signed step count; +1 adds 16 and
            // -1 takes it away again.
            world.sendToServer(new MicroMotorScrollPayload(HOST, cell.index(), 1));
            assertEquals(48, motor.generatedSpeed.getValue());
            world.sendToServer(new MicroMotorScrollPayload(HOST, cell.index(), -1));
            assertEquals(32, motor.generatedSpeed.getValue());
            // A step of 0 and a step of 17 are both refused and leave the speed at 32, while 16
            // below is accepted.
            world.sendToServer(new MicroMotorScrollPayload(HOST, cell.index(), 0));
            world.sendToServer(new MicroMotorScrollPayload(HOST, cell.index(), 17));
            assertEquals(32, motor.generatedSpeed.getValue());
            // Sixteen steps of 16 from 32 would reach 288, but the result is 256, so the speed is
            // held at that value.
            world.sendToServer(new MicroMotorScrollPayload(HOST, cell.index(), 16));
            assertEquals(256, motor.generatedSpeed.getValue());
            // One message per change; the 0 and 17 step payloads changed nothing.
            assertEquals(List.of("[32]", "[48]", "[32]", "[256]"), world.player.getDisplayedMessages().stream()
                    .map(m -> m.message().getString().replace("message.galtaria.creative_motor.speed", "")).toList());
        }
    }
}
