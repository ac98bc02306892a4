/*
 * Checks the rules that couplers and redstone ports use to pick and drive a boundary cell, reusing
 * HOST, EAST_CENTRE and spaceWith from CouplersTest. One test fills the east face with competing
 * cells and reads which one a coupler links to or MicrospaceManager picks as the redstone target.
 * One steps a redstone port tick by tick while both sides are lit and then the outside goes dark.
 * One confirms that an item coupler offers nothing toward the host and refuses items while
 * unlinked.
 */
package dev.galtaria;

import static dev.galtaria.CouplersTest.EAST_CENTRE;
import static dev.galtaria.CouplersTest.HOST;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import dev.galtaria.blockentity.PrecisionItemCouplerBlockEntity;
import dev.galtaria.blockentity.PrecisionRedstonePortBlockEntity;
import dev.galtaria.blockentity.PrecisionSpaceBlockEntity;
import dev.galtaria.blockentity.UniversalPrecisionPortBlockEntity;
import dev.galtaria.block.PrecisionPortMode;
import dev.galtaria.block.UniversalPrecisionPortBlock;
import dev.galtaria.interaction.MicroPos;
import dev.galtaria.microspace.MicrospaceManager;
import dev.galtaria.registry.ModBlocks;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeverBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.AttachFace;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.items.IItemHandler;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CouplerRulesTest {
    @TempDir
    Path folder;

    @Test
    void boundaryTargetsAreChosenFromTheFaceCentreOutward() {
        try (TestWorld world = new TestWorld(folder)) {
            PrecisionSpaceBlockEntity space = CouplersTest.spaceWith(world, Blocks.STONE.defaultBlockState(), ModBlocks.PRECISION_ITEM_COUPLER.get());
            // Only three of these chests lie in the x = 6 layer that holds EAST_CENTRE, and
            // (5,3,3) sits behind the face. Of the face chests, (6,4,4) is one cell off centre on
            // each axis, which is closer than (6,3,5), two off on one axis, or the corner (6,0,0).
            for (MicroPos chest : List.of(new MicroPos(5, 3, 3), new MicroPos(6, 0, 0), new MicroPos(6, 3, 5), new MicroPos(6, 4, 4))) {
                space.setState(chest, Blocks.CHEST.defaultBlockState());
            }
            PrecisionItemCouplerBlockEntity coupler = (PrecisionItemCouplerBlockEntity) world.level.getBlockEntity(HOST.east());
            // Links at once rather than waiting for the server tick, so the read below sees the
            // chests just placed.
            coupler.refreshLinkNow();
            assertEquals(new MicroPos(6, 4, 4).index(), coupler.getLinkedMicroCell());

            // Redstone: stone nearest the centre loses to a lever, and a lever to wire anywhere on the face.
            assertEquals(EAST_CENTRE.index(), MicrospaceManager.findBoundaryRedstoneTarget(space, Direction.EAST).microCell());
            space.setState(new MicroPos(6, 3, 2), Blocks.LEVER.defaultBlockState());
            assertEquals(new MicroPos(6, 3, 2).index(), MicrospaceManager.findBoundaryRedstoneTarget(space, Direction.EAST).microCell());
            space.setState(new MicroPos(6, 6, 6), Blocks.REDSTONE_WIRE.defaultBlockState());
            assertEquals(new MicroPos(6, 6, 6).index(), MicrospaceManager.findBoundaryRedstoneTarget(space, Direction.EAST).microCell());
        }
    }

    @Test
    void redstoneTieGoesInwardAndTheDirectionIsHeldTwoQuietTicks() {
        for (Block portBlock : List.of(ModBlocks.PRECISION_REDSTONE_PORT.get(), ModBlocks.UNIVERSAL_PRECISION_PORT.get())) {
            // Each port type gets its own world folder, and the colon in the block's string form
            // is replaced so it can name a subfolder.
            try (TestWorld world = new TestWorld(folder.resolve(portBlock.toString().replace(':', '_')))) {
                BlockState litLever = Blocks.LEVER.defaultBlockState().setValue(LeverBlock.POWERED, true);
                PrecisionSpaceBlockEntity space = world.placeSpace(HOST);
                space.setState(EAST_CENTRE, litLever);
                BlockPos port = HOST.east();
                world.level.setBlock(port.above(), litLever.setValue(LeverBlock.FACE, AttachFace.FLOOR), 3);
                BlockState portState = portBlock.defaultBlockState().setValue(BlockStateProperties.FACING, Direction.EAST);
                // Only the universal port has MODE; it is switched to redstone and given an X axis
                // to match the east face.
                if (portState.hasProperty(UniversalPrecisionPortBlock.MODE)) {
                    portState = portState.setValue(UniversalPrecisionPortBlock.MODE, PrecisionPortMode.REDSTONE).setValue(BlockStateProperties.AXIS, Direction.Axis.X);
                }
                world.level.setBlock(port, portState, 3);
                List<String> seen = new ArrayList<>();
                // The outside lever is removed after each reading, so only the first tick sees
                // both sides lit. Tick 1 resolves the tie inward with a handoff count of 2; tick 2
                // holds that direction with the count at 1; tick 3 goes idle; tick 4 turns outward
                // at 15 with a new count of 2.
                for (int t = 0; t < 4; t++) {
                    world.tick(1);
                    seen.add(direction(world.level.getBlockEntity(port)));
                    world.level.setBlock(port.above(), Blocks.AIR.defaultBlockState(), 3);
                }
                assertEquals(List.of("NORMAL_TO_MICRO 2 0", "NORMAL_TO_MICRO 1 0", "IDLE 0 0", "MICRO_TO_NORMAL 2 15"), seen, portBlock.toString());
            }
        }
    }

    /** The port's direction, handoff ticks and the signal it sends outward. */
    static String direction(BlockEntity port) {
        // The two port types report the same three values through differently named getters.
        if (port instanceof PrecisionRedstonePortBlockEntity plain) {
            return plain.getBridgeMode() + " " + plain.getHandoffTicks() + " " + plain.getNormalOutputSignal();
        }
        UniversalPrecisionPortBlockEntity universal = (UniversalPrecisionPortBlockEntity) port;
        return universal.getRedstoneBridgeMode() + " " + universal.getHandoffTicks() + " " + universal.getNormalOutputSignal();
    }

    @Test
    void couplersOfferNothingOnTheHostSideAndAcceptNothingUnlinked() {
        try (TestWorld world = new TestWorld(folder)) {
            CouplersTest.spaceWith(world, Blocks.STONE.defaultBlockState(), ModBlocks.PRECISION_ITEM_COUPLER.get());
            // Asked from WEST, the side toward the host, the coupler gives no handler at all.
            assertNull(world.level.getCapability(Capabilities.ItemHandler.BLOCK, HOST.east(), Direction.WEST));
            // With a null side a handler is returned, but with only stone on the face it has no
            // slots and hands back the whole offered stack.
            IItemHandler unlinked = world.level.getCapability(Capabilities.ItemHandler.BLOCK, HOST.east(), null);
            assertEquals(0, unlinked.getSlots());
            ItemStack offered = new ItemStack(Items.IRON_INGOT, 4);
            assertEquals(4, unlinked.insertItem(0, offered, false).getCount());
        }
    }
}
