/*
 * End-to-end tests for the couplers, the universal port and Create redstone links, each run in a
 * TestWorld with a precision space at HOST. spaceWith places the space, puts one cell at
 * EAST_CENTRE and places a coupler on the ground just east of it. Each test then drives the
 * coupler through NeoForge capabilities, clicks or ticks, and checks the result in the cell's
 * backend block or in a bridge block one step further east. The constants and static helpers are
 * shared with CouplerRulesTest.
 */
package dev.galtaria;

import static dev.galtaria.MicroGridTest.backend;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.galtaria.block.MicroRedstoneBridgeBlock;
import dev.galtaria.block.PrecisionRedstonePortBlock;
import dev.galtaria.block.UniversalPrecisionPortBlock;
import dev.galtaria.blockentity.MicroFluidBridgeBlockEntity;
import dev.galtaria.blockentity.PrecisionSpaceBlockEntity;
import dev.galtaria.interaction.MicroPos;
import dev.galtaria.microspace.MicrospaceManager;
import dev.galtaria.registry.ModBlocks;

import com.simibubi.create.AllBlocks;
import com.simibubi.create.content.fluids.pipes.FluidPipeBlock;
import com.simibubi.create.content.redstone.link.LinkBehaviour;
import com.simibubi.create.content.redstone.link.RedstoneLinkBlock;
import com.simibubi.create.content.redstone.link.RedstoneLinkBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import java.nio.file.Path;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.LeverBlock;
import net.minecraft.world.level.block.RedStoneWireBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.AttachFace;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.items.IItemHandler;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CouplersTest {
    /**
     * World position of the space under test; every coupler here goes one block east of it.
     */
    static final BlockPos HOST = new BlockPos(0, 5, 0);
    /**
     * The cell in the middle of the space's east face, in the x = 6 layer.
     */
    static final MicroPos EAST_CENTRE = new MicroPos(6, 3, 3);

    @TempDir
    Path folder;

    /**
     * A space with {@code cell} at the centre of its east face and {@code port} outside that face, placed by a player
     * standing further east, looking towards the space, who uses its item on the ground's top face beside the space.
     */
    static PrecisionSpaceBlockEntity spaceWith(TestWorld world, BlockState cell, Block port) {
        PrecisionSpaceBlockEntity space = world.placeSpace(HOST);
        space.setState(EAST_CENTRE, cell);
        // The click is on the ground, not on the space, so PrecisionCouplerBlock takes the facing
        // from the player's look; a player east of the space looking west yields EAST, which the
        // next line confirms.
        world.placeOnGround(HOST.east(), new ItemStack(port.asItem()), new Vec3(3, 1.6, 0));
        assertEquals(Direction.EAST, world.level.getBlockState(HOST.east()).getValue(BlockStateProperties.FACING));
        // One tick lets the coupler's server ticker link to the boundary cell before any test
        // queries it.
        world.tick(1);
        return space;
    }

    static BlockState pipeAlongX() {
        // A Create fluid pipe open only to east and west, so it runs along X through the face cell
        // toward the coupler.
        return AllBlocks.FLUID_PIPE.getDefaultState()
                .setValue(FluidPipeBlock.PROPERTY_BY_DIRECTION.get(Direction.EAST), true)
                .setValue(FluidPipeBlock.PROPERTY_BY_DIRECTION.get(Direction.WEST), true);
    }

    @Test
    void itemCouplerMovesItemsIntoAndOutOfTheBoundaryChest() {
        try (TestWorld world = new TestWorld(folder)) {
            PrecisionSpaceBlockEntity space = spaceWith(world, Blocks.CHEST.defaultBlockState(), ModBlocks.PRECISION_ITEM_COUPLER.get());
            IItemHandler items = world.level.getCapability(Capabilities.ItemHandler.BLOCK, HOST.east(), Direction.UP);
            // 27 slots is one chest, so the handler is the boundary chest's inventory seen through
            // the coupler.
            assertEquals(27, items.getSlots());
            assertTrue(items.insertItem(0, new ItemStack(Items.IRON_INGOT, 5), false).isEmpty());
            // The chest itself lives at the backend block of EAST_CENTRE; the insert and extract
            // through the coupler must show up in its slot 0.
            Container chest = (Container) world.level.getBlockEntity(backend(space, EAST_CENTRE));
            assertEquals(5, chest.getItem(0).getCount());
            assertEquals(3, items.extractItem(0, 3, false).getCount());
            assertEquals(2, chest.getItem(0).getCount());
        }
    }

    @Test
    void fluidCouplerFillsTheBridgeOfABoundaryPipe() {
        try (TestWorld world = new TestWorld(folder)) {
            PrecisionSpaceBlockEntity space = spaceWith(world, pipeAlongX(), ModBlocks.PRECISION_FLUID_COUPLER.get());
            IFluidHandler fluids = world.level.getCapability(Capabilities.FluidHandler.BLOCK, HOST.east(), Direction.UP);
            // All 500 mB are accepted, and they land not in the pipe but in the first tank of the
            // fluid bridge one block east of the cell's backend.
            assertEquals(500, fluids.fill(new FluidStack(Fluids.WATER, 500), IFluidHandler.FluidAction.EXECUTE));
            BlockPos bridgePos = backend(space, EAST_CENTRE).east();
            MicroFluidBridgeBlockEntity bridge = assertInstanceOf(MicroFluidBridgeBlockEntity.class, world.level.getBlockEntity(bridgePos));
            FluidStack held = bridge.getFluidHandler(null).getFluidInTank(0);
            assertEquals(500, held.getAmount());
            assertTrue(held.is(Fluids.WATER));
        }
    }
    @Test
    void redstonePortCarriesSignalsInAndOut() {
        try (TestWorld world = new TestWorld(folder)) {
            BlockState microLever = Blocks.LEVER.defaultBlockState();
            PrecisionSpaceBlockEntity space = spaceWith(world, microLever, ModBlocks.PRECISION_REDSTONE_PORT.get());
            BlockPos port = HOST.east();
            BlockPos bridge = backend(space, EAST_CENTRE).east();
            BlockPos outsideLever = port.above();
            // A floor lever on top of the port, off until clicked; the empty hand makes each click
            // toggle it.
            world.level.setBlock(outsideLever, Blocks.LEVER.defaultBlockState().setValue(LeverBlock.FACE, AttachFace.FLOOR), 3);
            world.player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            world.click(outsideLever, Direction.UP, Vec3.atCenterOf(outsideLever));
            // Signal goes inward: the bridge east of the backend cell carries 15, while the port's
            // own POWER stays 0, so the input is not sent back out.
            world.tick(2);
            assertEquals(15, world.level.getBlockState(bridge).getValue(MicroRedstoneBridgeBlock.POWER));
            assertEquals(0, world.level.getBlockState(port).getValue(PrecisionRedstonePortBlock.POWER));

            world.click(outsideLever, Direction.UP, Vec3.atCenterOf(outsideLever));
            world.tick(4);
            assertEquals(0, world.level.getBlockState(bridge).getValue(MicroRedstoneBridgeBlock.POWER));
            // Toggles the micro lever in the boundary cell as a player would, by clicking its east
            // face.
            MicrospaceManager.useBlockWithoutItem(space, EAST_CENTRE, Direction.EAST, new Vec3(1, 0.5, 0.5), world.player);
            world.tick(2);
            assertEquals(15, world.level.getBlockState(port).getValue(PrecisionRedstonePortBlock.POWER));
            // The block east of the port, on its FACING side, receives the full 15.
            assertEquals(15, world.level.getBestNeighborSignal(port.east()));

            // Stone in the boundary cell passes the port's signal on to a wire behind it.
            world.level.removeBlock(backend(space, EAST_CENTRE), false);
            // Stone emits no signal of its own, so this case checks that the port's inward signal
            // powers the stone and reaches the wire in the cell behind it.
            MicrospaceManager.setState(space, EAST_CENTRE, Blocks.STONE.defaultBlockState());
            MicroPos behind = new MicroPos(5, 3, 3);
            MicrospaceManager.setState(space, behind, Blocks.REDSTONE_WIRE.defaultBlockState());
            world.tick(4);
            world.click(outsideLever, Direction.UP, Vec3.atCenterOf(outsideLever));
            world.tick(2);
            // Direct signal 15 into the stone's backend block, and the wire behind it powered to
            // 15.
            assertEquals(15, world.level.getDirectSignalTo(backend(space, EAST_CENTRE)));
            assertEquals(15, world.level.getBlockState(backend(space, behind)).getValue(RedStoneWireBlock.POWER));

            // The port relinks at once after a move; with its cell gone, the bridge it was driving goes back to the shell.
            world.level.removeBlock(backend(space, EAST_CENTRE), false);
            BlockState portState = world.level.getBlockState(port);
            ((PrecisionRedstonePortBlock) portState.getBlock()).afterMove(world.level, world.level, portState, port, port);
            world.tick(5);
            assertSame(Blocks.BARRIER, world.level.getBlockState(bridge).getBlock());
        }
    }
    @Test
    void universalPortCyclesModesAndDoesEachJob() {
        try (TestWorld world = new TestWorld(folder)) {
            BlockState shaft = AllBlocks.SHAFT.getDefaultState().setValue(BlockStateProperties.AXIS, Direction.Axis.X);
            PrecisionSpaceBlockEntity space = spaceWith(world, shaft, ModBlocks.UNIVERSAL_PRECISION_PORT.get());
            // Four kinds of cell share the east face: the shaft at the centre, a chest below, a
            // pipe above and a lit lever beside it, so every mode has a target.
            space.setState(new MicroPos(6, 2, 3), Blocks.CHEST.defaultBlockState());
            space.setState(new MicroPos(6, 4, 3), pipeAlongX());
            space.setState(new MicroPos(6, 3, 2), Blocks.LEVER.defaultBlockState().setValue(LeverBlock.POWERED, true));
            BlockPos port = HOST.east();
            // A creative motor east of the port, facing west, drives the port from outside.
            world.level.setBlock(port.east(), AllBlocks.CREATIVE_MOTOR.getDefaultState().setValue(BlockStateProperties.FACING, Direction.WEST), 3);
            world.tick(10);
            // The bridge entity is captured after ten ticks and compared after ten more, checking
            // that it is kept rather than replaced while running.
            BlockEntity kineticBridge = world.level.getBlockEntity(backend(space, EAST_CENTRE).east());
            world.tick(10);
            // Only the speed's size is checked, not its sign; in the starting mode the port offers
            // neither items nor fluids.
            assertEquals(16, Math.abs(space.getKineticSpeed(EAST_CENTRE.index())));
            assertSame(kineticBridge, world.level.getBlockEntity(backend(space, EAST_CENTRE).east()));
            assertNull(items(world));
            assertNull(fluids(world));

            // Each sneak-click advances the mode in the order ITEM, FLUID, REDSTONE, KINETIC, and
            // in each mode only that mode's capability is offered.
            sneakClick(world, port, "ITEM");
            assertTrue(items(world).insertItem(0, new ItemStack(Items.IRON_INGOT, 2), false).isEmpty());
            assertNull(fluids(world));

            sneakClick(world, port, "FLUID");
            assertEquals(100, fluids(world).fill(new FluidStack(Fluids.WATER, 100), IFluidHandler.FluidAction.EXECUTE));
            assertNull(items(world));

            sneakClick(world, port, "REDSTONE");
            world.tick(2);
            // In redstone mode the lit lever at (6,3,2) drives the port's POWER to 15.
            assertEquals(15, world.level.getBlockState(port).getValue(UniversalPrecisionPortBlock.POWER));
            assertNull(items(world));
            assertNull(fluids(world));

            sneakClick(world, port, "KINETIC");
            // Leaving redstone mode drops POWER to 0 at once, and after twenty ticks the motor
            // drives the centre shaft again.
            assertEquals(0, world.level.getBlockState(port).getValue(UniversalPrecisionPortBlock.POWER));
            world.tick(20);
            assertEquals(16, Math.abs(space.getKineticSpeed(EAST_CENTRE.index())));
        }
    }

    @Test
    void redstoneLinksInCellsTalkToFullSizeLinksNearTheHost() {
        try (TestWorld world = new TestWorld(folder)) {
            PrecisionSpaceBlockEntity space = world.placeSpace(HOST);
            BlockState link = AllBlocks.REDSTONE_LINK.getDefaultState();
            BlockState receiver = link.setValue(RedstoneLinkBlock.RECEIVER, true);
            BlockState litLever = Blocks.LEVER.defaultBlockState().setValue(LeverBlock.POWERED, true);
            // Micro transmitter at (3,3,3) with a lit lever above it and micro receiver at
            // (1,3,3); outside, a receiver three blocks east of the host and a transmitter with a
            // lit lever three blocks west.
            MicroPos microTx = new MicroPos(3, 3, 3);
            MicroPos microRx = new MicroPos(1, 3, 3);
            space.setState(microTx, link);
            space.setState(microTx.relativeOrNull(Direction.UP), litLever);
            space.setState(microRx, receiver);
            BlockPos outsideRx = HOST.offset(3, 0, 0);
            BlockPos outsideTx = HOST.offset(-3, 0, 0);
            world.level.setBlock(outsideRx, receiver, 3);
            world.level.setBlock(outsideTx, link, 3);
            world.level.setBlock(outsideTx.above(), litLever, 3);
            // Frequencies cross the boundary: the micro transmitter and outside receiver share
            // iron ingot, and the outside transmitter and micro receiver share stone, so each
            // receiver can only be fed from the other side.
            tune(world, backend(space, microTx), Items.IRON_INGOT);
            tune(world, outsideRx, Items.IRON_INGOT);
            tune(world, outsideTx, Items.STONE);
            tune(world, backend(space, microRx), Items.STONE);
            world.tick(10);
            // After ten ticks both receivers read 15.
            assertEquals(15, ((RedstoneLinkBlockEntity) world.level.getBlockEntity(outsideRx)).getReceivedSignal());
            assertEquals(15, ((RedstoneLinkBlockEntity) world.level.getBlockEntity(backend(space, microRx))).getReceivedSignal());
        }
    }

    /**
     * Sets a link's frequency through its LinkBehaviour, in the slot chosen by the true flag;
     * links pair up here only by using the same item in that slot.
     */
    static void tune(TestWorld world, BlockPos link, Item frequency) {
        BlockEntityBehaviour.get(world.level.getBlockEntity(link), LinkBehaviour.TYPE).setFrequency(true, new ItemStack(frequency));
    }

    /**
     * Capability queries on the port from its top side; they return null when the current mode
     * offers no handler of that kind.
     */
    static IItemHandler items(TestWorld world) {
        return world.level.getCapability(Capabilities.ItemHandler.BLOCK, HOST.east(), Direction.UP);
    }

    static IFluidHandler fluids(TestWorld world) {
        return world.level.getCapability(Capabilities.FluidHandler.BLOCK, HOST.east(), Direction.UP);
    }

    /**
     * Shift-clicks the top of the port with an empty hand to advance its mode, checks the message
     * naming the new mode, releases shift and ticks once so the mode takes effect.
     */
    static void sneakClick(TestWorld world, BlockPos pos, String mode) {
        world.player.setShiftKeyDown(true);
        world.player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        world.click(pos, Direction.UP, Vec3.atCenterOf(pos).add(0, 0.5, 0));
        world.player.setShiftKeyDown(false);
        assertEquals("Precision Port: " + mode, world.player.getLastDisplayedMessage().getString());
        world.tick(1);
    }
}
