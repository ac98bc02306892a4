/*
 * Walks through the micro-grid jobs a player performs on a precision space through its host block:
 * placing the space, placing, using and removing micro blocks, opening a chest in a cell, carrying
 * the space off and setting it down elsewhere, and breaking it. Each cell, named by a MicroPos,
 * has a backend block position from MicrospaceManager.ensure. Most checks read both the space's
 * own record for the cell and the real block at that backend position, to show the two agree. The
 * static helpers here are also used by the rules and persistence tests.
 */
package dev.galtaria;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.simibubi.create.AllBlocks;
import com.simibubi.create.AllItems;

import dev.galtaria.blockentity.PrecisionSpaceBlockEntity;
import dev.galtaria.interaction.MicroPos;
import dev.galtaria.microspace.MicrospaceManager;
import dev.galtaria.registry.ModBlocks;
import dev.galtaria.registry.ModItems;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeverBlock;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** One test per micro-grid job M1-M8, a player acting through the host. */
class MicroGridTest {
    static final BlockPos HOST = new BlockPos(0, 5, 0);
    /**
     * EDGE lies on the east boundary at x = 6, so a click on its east face comes from outside the
     * space.
     */
    static final MicroPos EDGE = new MicroPos(6, 3, 2);

    @TempDir
    Path folder;

    static BlockPos backend(PrecisionSpaceBlockEntity space, MicroPos cell) {
        // ensure creates or finds the space's runtime; position maps a cell to its block in the
        // backend.
        return MicrospaceManager.ensure(space).position(cell);
    }

    static ChestBlockEntity backendChest(TestWorld world, PrecisionSpaceBlockEntity space, MicroPos cell) {
        // The cast fails unless the cell's backend block is a chest.
        return (ChestBlockEntity) world.level.getBlockEntity(backend(space, cell));
    }

    /** The host block's own answer to a click on a cell face (the game would go on to the item's use on FAIL). */
    static ItemInteractionResult blockUse(TestWorld world, int x, int y, int z, Direction face) {
        Vec3 target = TestWorld.cellFace(HOST, x, y, z, face);
        // The player is aimed from 1.5 blocks out along the face normal at the face point, so a
        // ray cast from the eye meets that cell face first.
        world.aim(target.add(Vec3.atLowerCornerOf(face.getNormal()).scale(1.5)), target);
        ItemStack stack = world.player.getMainHandItem();
        // Calling the state's useItemOn directly returns the host's own answer, before any
        // fallback to the item's use.
        return world.level.getBlockState(HOST).useItemOn(stack, world.level, world.player, InteractionHand.MAIN_HAND,
                new BlockHitResult(target, face, HOST, false));
    }

    static String lastMessageKey(TestWorld world) {
        // Throws if the last message is not translatable, so callers use it only where a keyed
        // message is expected.
        return ((TranslatableContents) world.player.getLastDisplayedMessage().getContents()).getKey();
    }

    static int count(TestWorld world, Item item) {
        // Sums the item over the main inventory slots only.
        return world.player.getInventory().items.stream().filter(s -> s.is(item)).mapToInt(ItemStack::getCount).sum();
    }

    /** A space with a stone cell and a chest cell holding {@code stored} (set up through the manager). */
    static PrecisionSpaceBlockEntity stoneAndChest(TestWorld world, BlockPos host, ItemStack stored) {
        PrecisionSpaceBlockEntity space = world.placeSpace(host);
        // The stone sits in the bottom layer at (1,0,1); the chest in EDGE gets the given stack in
        // slot 0.
        MicrospaceManager.setState(space, new MicroPos(1, 0, 1), Blocks.STONE.defaultBlockState());
        MicrospaceManager.setState(space, EDGE, Blocks.CHEST.defaultBlockState());
        backendChest(world, space, EDGE).setItem(0, stored);
        return space;
    }

    @Test
    void m1PlaceSpace() {
        try (TestWorld world = new TestWorld(folder)) {
            PrecisionSpaceBlockEntity space = world.placeSpace(HOST);
            assertTrue(world.level.getBlockState(HOST).is(ModBlocks.PRECISION_SPACE.get()));
            assertNotNull(space);
            // Placing the space uses up the held item.
            assertTrue(world.player.getMainHandItem().isEmpty());
        }
    }

    @Test
    void m2PlaceStoneInTheChosenCell() {
        try (TestWorld world = new TestWorld(folder)) {
            PrecisionSpaceBlockEntity space = world.placeSpace(HOST);
            ItemStack stack = world.hold(Items.STONE, 2);
            // The sound count is taken first, so only sounds after the click are searched.
            int sounds = world.level.getPlayedSounds().size();
            assertEquals(InteractionResult.SUCCESS, world.useOnCell(HOST, 6, 3, 2, Direction.EAST));
            world.tick(1);
            assertTrue(world.level.getBlockState(backend(space, EDGE)).is(Blocks.STONE));
            assertTrue(space.getState(EDGE.index()).is(Blocks.STONE));
            assertEquals(1, space.occupiedCellCount());
            assertEquals(1, stack.getCount());
            // The placement sound plays at the host position, not at the backend.
            assertTrue(world.level.getPlayedSounds().stream().skip(sounds).anyMatch(sound -> sound.pos().equals(HOST)));
            // The same click now targets the cell beyond the placed stone, outside the grid.
            assertEquals(ItemInteractionResult.FAIL, blockUse(world, 6, 3, 2, Direction.EAST));
            // The refused click changes neither the grid nor the stack.
            assertEquals(1, space.occupiedCellCount());
            assertEquals(1, stack.getCount());
        }
    }

    @Test
    void m3UseMicroBlocksThroughTheHost() {
        try (TestWorld world = new TestWorld(folder)) {
            PrecisionSpaceBlockEntity space = world.placeSpace(HOST);
            MicroPos lever = new MicroPos(3, 3, 6);
            MicroPos shaft = new MicroPos(0, 3, 3);
            MicrospaceManager.setState(space, lever, Blocks.LEVER.defaultBlockState());
            MicrospaceManager.setState(space, shaft, AllBlocks.SHAFT.getDefaultState());
            // An empty hand toggles the lever on.
            world.hold(Items.AIR, 0);
            world.useOnCell(HOST, 3, 3, 6, Direction.SOUTH);
            assertTrue(space.getState(lever.index()).getValue(LeverBlock.POWERED));
            // An ingot has no use of its own, so the click still reaches the lever and toggles it
            // off, as the backend lever shows.
            world.hold(Items.IRON_INGOT, 1);
            world.useOnCell(HOST, 3, 3, 6, Direction.SOUTH);
            assertFalse(world.level.getBlockState(backend(space, lever)).getValue(LeverBlock.POWERED));
            world.hold(AllItems.WRENCH, 1);
            // Used on the west face, the wrench turns the shaft to the Z axis, in the space's
            // record and in the backend alike.
            assertEquals(InteractionResult.SUCCESS, world.useOnCell(HOST, 0, 3, 3, Direction.WEST));
            assertEquals(Direction.Axis.Z, space.getState(shaft.index()).getValue(BlockStateProperties.AXIS));
            assertEquals(Direction.Axis.Z, world.level.getBlockState(backend(space, shaft)).getValue(BlockStateProperties.AXIS));
        }
    }

    @Test
    void m4OpenChestInACell() {
        try (TestWorld world = new TestWorld(folder)) {
            PrecisionSpaceBlockEntity space = world.placeSpace(HOST);
            world.hold(Items.CHEST, 1);
            // A chest is placed in EDGE, then an empty-hand click on the same face opens it.
            world.useOnCell(HOST, 6, 3, 2, Direction.EAST);
            world.hold(Items.AIR, 0);
            assertEquals(InteractionResult.SUCCESS, world.useOnCell(HOST, 6, 3, 2, Direction.EAST));
            ChestMenu menu = assertInstanceOf(ChestMenu.class, world.player.containerMenu);
            // A single chest shows three rows; an item written to slot 4 through the menu shows up
            // in the backend chest, so the menu works on the backend container.
            assertEquals(3, menu.getRowCount());
            menu.getContainer().setItem(4, new ItemStack(Items.IRON_INGOT, 7));
            assertEquals(7, backendChest(world, space, EDGE).getItem(4).getCount());
        }
    }

    @Test
    void m5CaliperRemovesAMicroBlock() {
        try (TestWorld world = new TestWorld(folder)) {
            PrecisionSpaceBlockEntity space = stoneAndChest(world, HOST, new ItemStack(Items.IRON_INGOT, 3));
            world.hold(ModItems.ENGINEERS_CALIPER.get(), 1);
            // The caliper refuses while the chest stores ingots and leaves the chest in place.
            world.useOnCell(HOST, 6, 3, 2, Direction.EAST);
            assertEquals("message.galtaria.microblock.storage_not_empty", lastMessageKey(world));
            assertTrue(space.getState(EDGE.index()).is(Blocks.CHEST));
            backendChest(world, space, EDGE).clearContent();
            assertEquals(InteractionResult.SUCCESS, world.useOnCell(HOST, 6, 3, 2, Direction.EAST));
            assertTrue(space.getState(EDGE.index()).isAir());
            assertTrue(world.level.getBlockState(backend(space, EDGE)).isAir());
            // Once emptied, the chest is removed from both the record and the backend and comes
            // back to the player as one chest item.
            assertEquals(1, count(world, Items.CHEST));
        }
    }

    @Test
    void m6PickUpTheSpace() {
        try (TestWorld world = new TestWorld(folder)) {
            stoneAndChest(world, HOST, ItemStack.EMPTY);
            world.hold(ModItems.ENGINEERING_TOOL.get(), 1);
            world.player.setShiftKeyDown(true);
            // A sneaking click with the engineering tool on any cell picks up the whole space and
            // turns the host to air.
            assertEquals(InteractionResult.SUCCESS, world.useOnCell(HOST, 6, 3, 2, Direction.EAST));
            assertTrue(world.level.getBlockState(HOST).isAir());
            assertEquals(1, count(world, ModItems.PRECISION_SPACE_ITEM.get()));
            // The carried item holds block entity data, and nothing is dropped on the ground.
            assertTrue(world.player.getInventory().items.stream().anyMatch(stack -> stack.getBlockEntityData() != null));
            assertTrue(world.items().isEmpty());
        }
    }

    @Test
    void m7PlacingTheCarriedSpaceRestoresItsCells() {
        try (TestWorld world = new TestWorld(folder)) {
            stoneAndChest(world, HOST, new ItemStack(Items.IRON_INGOT, 5));
            // Removed by other means than a player: the contents leave as one portable item (M8).
            world.level.removeBlock(HOST, false);
            ItemStack carried = world.items().stream().map(ItemEntity::getItem)
                    .filter(stack -> stack.is(ModItems.PRECISION_SPACE_ITEM.get())).findFirst().orElseThrow();
            BlockPos elsewhere = new BlockPos(20, 5, 20);
            // Placing the carried item at (20,5,20) gives a new host; two ticks pass before its
            // backend is read.
            PrecisionSpaceBlockEntity space = world.placeSpace(elsewhere, carried);
            world.tick(2);
            assertTrue(space.getState(new MicroPos(1, 0, 1).index()).is(Blocks.STONE));
            assertTrue(space.getState(EDGE.index()).is(Blocks.CHEST));
            assertTrue(world.level.getBlockState(backend(space, new MicroPos(1, 0, 1))).is(Blocks.STONE));
            // The chest's contents come back as well: 5 ingots in slot 0.
            ItemStack restored = backendChest(world, space, EDGE).getItem(0);
            assertTrue(restored.is(Items.IRON_INGOT));
            assertEquals(5, restored.getCount());
        }
    }

    @Test
    void m8BreakTheHost() {
        try (TestWorld world = new TestWorld(folder)) {
            PrecisionSpaceBlockEntity space = stoneAndChest(world, HOST, new ItemStack(Items.IRON_INGOT, 1));
            // breakBlock returns false and keeps the host while a cell still stores items.
            assertFalse(host.GameHost.breakBlock(world.player, HOST));
            assertEquals("message.galtaria.space.storage_not_empty", lastMessageKey(world));
            assertTrue(world.level.getBlockState(HOST).is(ModBlocks.PRECISION_SPACE.get()));
            backendChest(world, space, EDGE).clearContent();
            assertTrue(host.GameHost.breakBlock(world.player, HOST));
            assertTrue(world.level.getBlockState(HOST).isAir());
            List<Item> drops = world.items().stream().map(entity -> entity.getItem().getItem()).toList();
            // After emptying, the break succeeds and the cells drop their blocks as items.
            assertTrue(drops.contains(Items.STONE) && drops.contains(Items.CHEST), drops.toString());
        }
    }
}
