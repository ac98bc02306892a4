/*
 * Checks the refusals that micro-grid interaction rests on: placing into an occupied cell, placing
 * a space inside a space, using a tool on an empty cell, and picking up a space that still stores
 * items or cannot fit in the inventory. A last test shows creative placement fills a cell without
 * using up the stack. Clicks go through MicroGridTest.blockUse, which returns the host block's own
 * result, so FAIL means the host declined the action.
 */
package dev.galtaria;

import static dev.galtaria.MicroGridTest.HOST;
import static dev.galtaria.MicroGridTest.blockUse;
import static dev.galtaria.MicroGridTest.lastMessageKey;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.simibubi.create.AllItems;

import dev.galtaria.blockentity.PrecisionSpaceBlockEntity;
import dev.galtaria.interaction.MicroPos;
import dev.galtaria.microspace.MicrospaceManager;
import dev.galtaria.registry.ModBlocks;
import dev.galtaria.registry.ModItems;

import java.nio.file.Path;

import net.minecraft.core.Direction;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules and refusals the micro-grid jobs rest on. */
class MicroGridRulesTest {
    @TempDir
    Path folder;

    @Test
    void placementIsRefusedOnAnOccupiedCellAndForASpaceInASpace() {
        try (TestWorld world = new TestWorld(folder)) {
            PrecisionSpaceBlockEntity space = world.placeSpace(HOST);
            MicrospaceManager.setState(space, new MicroPos(5, 3, 3), Blocks.STONE.defaultBlockState());
            // The thin lever beyond the stone's east face lets the ray through but occupies the target cell.
            MicrospaceManager.setState(space, new MicroPos(6, 3, 3), Blocks.LEVER.defaultBlockState());
            ItemStack stone = world.hold(Items.STONE, 2);
            // The east face of the stone at (5,3,3) points at (6,3,3), which the lever already
            // holds, so placing stone there fails.
            assertEquals(ItemInteractionResult.FAIL, blockUse(world, 5, 3, 3, Direction.EAST));
            ItemStack nested = world.hold(ModItems.PRECISION_SPACE_ITEM.get(), 1);
            // Clicking the empty middle cell with a space item fails as well.
            assertEquals(ItemInteractionResult.FAIL, blockUse(world, 3, 3, 3, Direction.UP));
            // Neither refused placement uses up an item, and only the two cells set up above are
            // occupied.
            assertEquals(2, stone.getCount());
            assertEquals(1, nested.getCount());
            assertEquals(2, space.occupiedCellCount());
        }
    }

    @Test
    void toolsWithNoMicroBlockUnderTheCursorFail() {
        try (TestWorld world = new TestWorld(folder)) {
            world.placeSpace(HOST);
            world.hold(ModItems.ENGINEERS_CALIPER.get(), 1);
            // Both the caliper and the wrench fail on (3,3,3), which holds no micro block.
            assertEquals(ItemInteractionResult.FAIL, blockUse(world, 3, 3, 3, Direction.UP));
            world.hold(AllItems.WRENCH, 1);
            assertEquals(ItemInteractionResult.FAIL, blockUse(world, 3, 3, 3, Direction.UP));
        }
    }

    @Test
    void pickupIsRefusedWithStoredContentsOrAFullInventory() {
        try (TestWorld world = new TestWorld(folder)) {
            PrecisionSpaceBlockEntity space = MicroGridTest.stoneAndChest(world, HOST, new ItemStack(Items.IRON_INGOT, 1));
            world.hold(ModItems.ENGINEERING_TOOL.get(), 1);
            world.player.setShiftKeyDown(true);
            // A sneaking click with the engineering tool on the stone's top face asks to pick the
            // space up; the chest still holding an ingot blocks it.
            assertEquals(ItemInteractionResult.FAIL, blockUse(world, 1, 0, 1, Direction.UP));
            assertEquals("message.galtaria.space.storage_not_empty", lastMessageKey(world));
            MicroGridTest.backendChest(world, space, MicroGridTest.EDGE).clearContent();
            // Every slot but 0, which holds the tool, is filled, so even with the chest emptied
            // there is no room for the space item.
            for (int slot = 1; slot < world.player.getInventory().items.size(); slot++) {
                world.player.getInventory().items.set(slot, new ItemStack(Items.IRON_INGOT, 1));
            }
            assertEquals(ItemInteractionResult.FAIL, blockUse(world, 1, 0, 1, Direction.UP));
            assertEquals("message.galtaria.space.inventory_full", lastMessageKey(world));
            // Both refusals leave the host block where it was.
            assertTrue(world.level.getBlockState(HOST).is(ModBlocks.PRECISION_SPACE.get()));
        }
    }

    @Test
    void creativePlacementKeepsTheStack() {
        try (TestWorld world = new TestWorld(folder)) {
            PrecisionSpaceBlockEntity space = world.placeSpace(HOST);
            // With instabuild on, the held stone keeps both items while the cell still receives
            // stone.
            world.player.getAbilities().instabuild = true;
            ItemStack stack = world.hold(Items.STONE, 2);
            assertEquals(InteractionResult.SUCCESS, world.useOnCell(HOST, 6, 3, 2, Direction.EAST));
            assertEquals(2, stack.getCount());
            assertTrue(space.getState(MicroGridTest.EDGE.index()).is(Blocks.STONE));
        }
    }
}
