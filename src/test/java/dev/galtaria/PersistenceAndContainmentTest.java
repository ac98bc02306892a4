/*
 * Covers how spaces and their backends hold up across a restart, a lost marker, explosions, stray
 * item drops and server shutdown, and how the allocation counter hands out backend indices.
 * furnishedSpace builds the stone-and-chest layout and ticks once, so the backend exists before
 * each test acts. World tests compare the host's record with the backend blocks that
 * MicrospaceManager.ensure resolves, and the counter test works on the saved data alone.
 */
package dev.galtaria;

import static dev.galtaria.MicroGridTest.HOST;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.galtaria.blockentity.PrecisionSpaceBlockEntity;
import dev.galtaria.interaction.MicroPos;
import dev.galtaria.microspace.BackendAllocationSavedData;
import dev.galtaria.microspace.MicrospaceManager;
import dev.galtaria.registry.ModBlocks;

import host.GameHost;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PersistenceAndContainmentTest {
    private static final MicroPos STONE_CELL = new MicroPos(1, 0, 1);
    /**
     * Reusing MicroGridTest.EDGE puts this cell where stoneAndChest places the chest.
     */
    private static final MicroPos CHEST_CELL = MicroGridTest.EDGE;

    @TempDir
    Path folder;

    /** A space with a stone cell and a chest cell holding 5 iron ingots. */
    private static PrecisionSpaceBlockEntity furnishedSpace(TestWorld world) {
        PrecisionSpaceBlockEntity space = MicroGridTest.stoneAndChest(world, HOST, new ItemStack(Items.IRON_INGOT, 5));
        // One tick lets the backend blocks and the chest contents appear.
        world.tick(1);
        return space;
    }

    @Test
    void contentsSurviveARestart() {
        try (TestWorld world = new TestWorld(folder)) {
            PrecisionSpaceBlockEntity space = furnishedSpace(world);
            UUID id = space.getMicrospaceId();
            // Backend positions are taken before the restart so they can be compared afterwards.
            BlockPos stone = MicrospaceManager.ensure(space).position(STONE_CELL);
            BlockPos chest = MicrospaceManager.ensure(space).position(CHEST_CELL);

            world.restart();
            PrecisionSpaceBlockEntity loaded = (PrecisionSpaceBlockEntity) world.level.getBlockEntity(HOST);
            assertEquals(id, loaded.getMicrospaceId());
            // The first space allocated in this world takes index 0.
            assertEquals(0L, loaded.getBackendAllocationIndex());
            assertTrue(loaded.getState(STONE_CELL).is(Blocks.STONE));
            assertTrue(loaded.getState(CHEST_CELL).is(Blocks.CHEST));

            // The allocation counter was saved: a new space takes the next index, not the first one again.
            PrecisionSpaceBlockEntity second = world.placeSpace(new BlockPos(4, 5, 0));
            MicrospaceManager.ensure(second);
            assertEquals(1L, second.getBackendAllocationIndex());

            // The host's first tick finds its backend (kept, not rebuilt) with the chest's items.
            world.tick(1);
            assertEquals(stone, MicrospaceManager.ensure(loaded).position(STONE_CELL));
            assertTrue(world.level.getBlockState(stone).is(Blocks.STONE));
            // Any container block entity will do for reading slot 0.
            ItemStack kept = ((Container) world.level.getBlockEntity(chest)).getItem(0);
            assertTrue(kept.is(Items.IRON_INGOT) && kept.getCount() == 5, kept.toString());
        }
    }

    @Test
    void aBackendWithoutItsMarkerIsRebuiltFromTheHost() {
        try (TestWorld world = new TestWorld(folder)) {
            PrecisionSpaceBlockEntity space = furnishedSpace(world);
            MicrospaceManager.RuntimeMicrospace runtime = MicrospaceManager.ensure(space);
            BlockPos stone = runtime.position(STONE_CELL);
            // The marker is cleared through the level, while the stone is set to air straight on
            // the chunk, skipping level updates, so the backend is left damaged.
            world.level.setBlock(runtime.markerPosition(), Blocks.AIR.defaultBlockState(), 3);
            world.level.getChunkAt(stone).setBlockState(stone, Blocks.AIR.defaultBlockState(), false);
            assertTrue(world.level.getBlockState(stone).isAir());

            // With its marker gone, ensure rebuilds the cells from the host's record and puts the
            // marker back.
            MicrospaceManager.ensure(space);
            assertTrue(world.level.getBlockState(stone).is(Blocks.STONE));
            assertFalse(world.level.getBlockState(runtime.markerPosition()).isAir());
        }
    }

    @Test
    void allocationIndicesAreNeverReissued() {
        CompoundTag negative = new CompoundTag();
        negative.putLong("NextIndex", -5L);
        // Loading with NextIndex -5 still makes the first allocate return 0.
        BackendAllocationSavedData data = BackendAllocationSavedData.load(negative, null);
        assertEquals(0L, data.allocate());
        // Reserving through 7 moves the next index to 8; the lower values 3 and -1 do not move it
        // back.
        data.reserveThrough(7L);
        data.reserveThrough(3L);
        data.reserveThrough(-1L);
        assertEquals(8L, data.allocate());
        CompoundTag full = new CompoundTag();
        full.putLong("NextIndex", Long.MAX_VALUE);
        // At Long.MAX_VALUE no index is left, and allocate throws IllegalStateException.
        assertThrows(IllegalStateException.class, () -> BackendAllocationSavedData.load(full, null).allocate());
    }

    @Test
    void explosionsSpareBackendsAndSpaces() {
        try (TestWorld world = new TestWorld(folder)) {
            PrecisionSpaceBlockEntity space = furnishedSpace(world);
            BlockPos stone = MicrospaceManager.ensure(space).position(STONE_CELL);

            // A radius 3 blast is set off inside the backend stone and a radius 1.5 blast at the
            // host, with 40 ticks for both to finish.
            world.level.explode(null, stone.getX() + 0.5, stone.getY() + 0.5, stone.getZ() + 0.5, 3.0F, Level.ExplosionInteraction.TNT);
            world.level.explode(null, HOST.getX() + 0.5, HOST.getY() + 0.5, HOST.getZ() + 0.5, 1.5F, Level.ExplosionInteraction.TNT);
            world.tick(40);

            assertTrue(world.level.getBlockState(stone).is(Blocks.STONE));
            assertTrue(world.level.getBlockState(HOST).is((Block) ModBlocks.PRECISION_SPACE.get()));
            assertTrue(space.getState(STONE_CELL).is(Blocks.STONE));
            assertTrue(space.getState(CHEST_CELL).is(Blocks.CHEST));
            // The same blast destroys ordinary blocks: the stone under the space is gone.
            assertTrue(world.level.getBlockState(HOST.below()).isAir());
        }
    }

    @Test
    void itemsDroppedInABackendPopOutAtTheHost() {
        try (TestWorld world = new TestWorld(folder)) {
            PrecisionSpaceBlockEntity space = furnishedSpace(world);
            BlockPos stone = MicrospaceManager.ensure(space).position(STONE_CELL);

            // The stack is spawned above the backend stone but is not yet listed among the world's
            // item entities.
            Block.popResource(world.level, stone.above(), new ItemStack(Items.IRON_INGOT, 3));
            assertTrue(world.items().isEmpty());
            // After one tick the drop shows up at the host instead.
            world.tick(1);

            List<ItemEntity> items = world.items();
            assertEquals(1, items.size());
            // It lands in the block holding the host's centre, that is HOST itself, with all 3
            // ingots.
            assertEquals(BlockPos.containing(HOST.getX() + 0.5, HOST.getY() + 0.5, HOST.getZ() + 0.5), items.get(0).blockPosition());
            assertEquals(3, items.get(0).getItem().getCount());
        }
    }

    @Test
    void serverStopReleasesEveryBackendTicket() {
        try (TestWorld world = new TestWorld(folder)) {
            PrecisionSpaceBlockEntity space = furnishedSpace(world);
            world.placeSpace(new BlockPos(4, 5, 0));
            world.tick(1);
            BlockPos stone = MicrospaceManager.ensure(space).position(STONE_CELL);
            ServerLevel level = world.level;
            // With two spaces placed and ticked, chunk tickets are held.
            assertFalse(MicrospaceManager.CHUNK_TICKETS.getTickets(level).isEmpty());

            // The stopping event alone (before the world saves and unloads) releases them all.
            NeoForge.EVENT_BUS.post(new ServerStoppingEvent(world.server));
            assertTrue(MicrospaceManager.CHUNK_TICKETS.getTickets(level).isEmpty());
            // The stone's position no longer counts as an active backend.
            assertFalse(MicrospaceManager.isActiveBackendPosition(level, stone));
            // While stopping, no new runtime or ticket is taken.
            assertNull(MicrospaceManager.ensure(space));
            assertTrue(MicrospaceManager.CHUNK_TICKETS.getTickets(level).isEmpty());
            // Stopping the server fully leaves the ticket list empty.
            GameHost.stopServer(world.server);
            assertTrue(MicrospaceManager.CHUNK_TICKETS.getTickets(level).isEmpty());
        }
    }
}
