/*
 * Drives a test world through its server to check engineering actions and the microspace delta
 * payload. The first test keeps one stone at the centre cell of a host and sends actions that each
 * break one rule, then a break and a place that pass, reading the cell and inventory slot 0
 * afterwards. The second test round-trips a three-cell payload through STREAM_CODEC, checks that
 * the sender's byte estimate covers the real encoding and that NBT measuring stops past its limit,
 * and feeds hand-written buffers that the decoder must refuse.
 */
package dev.galtaria.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.galtaria.TestWorld;
import dev.galtaria.blockentity.PrecisionSpaceBlockEntity;
import dev.galtaria.interaction.MicroPos;
import dev.galtaria.microspace.MicrospaceManager;
import dev.galtaria.network.EngineeringActionPayload;
import dev.galtaria.network.MicrospaceDeltaPayload;
import dev.galtaria.network.MicrospaceDeltaPayload.CellDelta;
import dev.galtaria.network.MicrospaceDeltaPayload.KineticDelta;
import dev.galtaria.registry.ModItems;

import io.netty.buffer.Unpooled;
import io.netty.handler.codec.DecoderException;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The server's checks of engineering actions and the delta payload's wire format and size rules. */
class ClientRulesTest {
    static final BlockPos HOST = new BlockPos(0, 5, 0);
    /**
     * The centre of the 7×7×7 grid of cells, whose indices run from 0 to 342.
     */
    static final MicroPos STONE = new MicroPos(3, 3, 3);

    @TempDir
    Path folder;

    /** From just outside the north face, looking south through cells (3,3,0..6). */
    static EngineeringActionPayload action(int action, int hand, double cameraZ, float pitch) {
        // The camera always sits at x and y 0.5 with yaw 0, so only cameraZ and pitch change
        // between calls.
        return new EngineeringActionPayload(HOST, action, hand, 0.5, 0.5, cameraZ, 0.0F, pitch);
    }

    @Test
    void engineeringActionsNeedValidActionHandCameraReachAndTool() {
        try (TestWorld world = new TestWorld(folder)) {
            PrecisionSpaceBlockEntity space = world.placeSpace(HOST);
            MicrospaceManager.setState(space, STONE, Blocks.STONE.defaultBlockState());
            // Slot 0 is emptied so the broken stone lands in a known place, and placing later
            // takes it from there.
            world.player.getInventory().setItem(0, ItemStack.EMPTY);
            int brk = EngineeringActionPayload.ACTION_BREAK;
            // No engineering tool anywhere in the inventory.
            world.sendToServer(action(brk, 0, -0.19, 0.0F));
            // The tool goes in slot 5, away from slot 0, so each check that follows fails only on
            // its own value and not on the tool rule.
            world.player.getInventory().setItem(5, new ItemStack(ModItems.ENGINEERING_TOOL.get()));
            // Action ids 3 and -1 are outside the known actions.
            world.sendToServer(action(3, 0, -0.19, 0.0F));
            world.sendToServer(action(-1, 0, -0.19, 0.0F));
            // Hand 2 is refused; hand 1 is accepted, as the later break shows.
            world.sendToServer(action(brk, 2, -0.19, 0.0F));
            // Camera beyond -2/7 (less the 1e-4 tolerance), not finite, or pitch past straight down.
            world.sendToServer(action(brk, 0, -0.2860, 0.0F));
            // NaN fails the finiteness check even though it is not beyond the bound.
            world.sendToServer(action(brk, 0, Double.NaN, 0.0F));
            // Pitch 90.5 is half a degree past looking straight down.
            world.sendToServer(action(brk, 0, -0.19, 90.5F));
            // The player more than 10 blocks from the host's centre.
            world.player.setPos(0.5, 5.5, 10.6);
            // From (0.5, 5.5, 10.6) the distance to the host centre (0.5, 5.5, 0.5) is 10.1
            // blocks, past the limit of 10.
            world.sendToServer(action(brk, 0, -0.19, 0.0F));
            // Every refused action above left the stone in place.
            assertTrue(space.getState(STONE.index()).is(Blocks.STONE));

            // At z 10.4 the distance is 9.9 blocks, inside reach.
            world.player.setPos(0.5, 5.5, 10.4);
            // The limit is -2/7 less 1e-4, about -0.285814; -0.28575 lies inside it, while the
            // earlier -0.2860 lay outside.
            world.sendToServer(action(brk, 1, -0.28575, 0.0F));
            assertTrue(space.getState(STONE.index()).isAir());
            // The broken stone comes back as a single item in the emptied slot 0.
            assertEquals(1, world.player.getInventory().getItem(0).getCount());
            assertTrue(world.player.getInventory().getItem(0).is(Items.STONE));
            // Place with nothing under the ray: the cell where the ray enters the host.
            world.sendToServer(action(EngineeringActionPayload.ACTION_PLACE, 0, -0.19, 0.0F));
            // With (3,3,3) now air the ray meets nothing, so the stone goes to (3,3,0), the first
            // cell behind the north face.
            assertTrue(space.getState(new MicroPos(3, 3, 0).index()).is(Blocks.STONE));
            // That single stone was used up by the place.
            assertTrue(world.player.getInventory().getItem(0).isEmpty());
        }
    }

    @Test
    void deltaCodecRoundTripsRejectsBadCellsAndBoundsItsSize() {
        try (TestWorld world = new TestWorld(folder)) {
            CompoundTag data = new CompoundTag();
            // A 200-character string gives the block-entity data an NBT size worth measuring.
            data.putString("Items", "x".repeat(200));
            KineticDelta kinetic = new KineticDelta(16, 16, 42L, 7, 2, 1024, 1024, 512, 0, 3, false, true);
            // Indices 0 and 342 are the first and last cells; the second cell has flags 7 with all
            // three values set, and the third sets the kinetic and block-entity flags with null
            // values.
            List<CellDelta> cells = List.of(
                    new CellDelta(0, MicrospaceDeltaPayload.FLAG_STATE, Blocks.STONE.defaultBlockState(), null, null),
                    new CellDelta(342, 7, Blocks.CHEST.defaultBlockState(), kinetic, data),
                    new CellDelta(5, MicrospaceDeltaPayload.FLAG_KINETIC | MicrospaceDeltaPayload.FLAG_BLOCK_ENTITY, null, null, null));
            MicrospaceDeltaPayload payload = new MicrospaceDeltaPayload(HOST, UUID.randomUUID(), true, 2, 9L, false, cells);
            RegistryFriendlyByteBuf buffer = buffer(world);
            MicrospaceDeltaPayload.STREAM_CODEC.encode(buffer, payload);
            // The size is read before decoding, because decoding consumes the buffer.
            int encoded = buffer.readableBytes();
            assertEquals(payload, MicrospaceDeltaPayload.STREAM_CODEC.decode(buffer));

            // The size estimate the sender packs by is an upper bound of the bytes written.
            int nbtBytes = MicrospaceDeltaPayload.encodedNetworkNbtBytes(data, 131072);
            // The estimate starts from the packet's fixed base and adds each cell's bound.
            int estimate = MicrospaceDeltaPayload.conservativePacketBaseBytes();
            for (CellDelta cell : cells) {
                // Cells without NBT are costed with 1 byte for it, the chest cell with its
                // measured size.
                estimate += MicrospaceDeltaPayload.conservativeCellEncodedBytes(cell, cell.blockEntityData() == null ? 1 : nbtBytes);
            }
            assertTrue(encoded <= estimate, encoded + " > " + estimate);
            // The chest cell's bound is 73 bytes beyond its NBT.
            assertEquals(73 + nbtBytes, MicrospaceDeltaPayload.conservativeCellEncodedBytes(cells.get(1), nbtBytes));
            CompoundTag huge = new CompoundTag();
            huge.putString("big", "y".repeat(40000));
            huge.putString("big2", "y".repeat(40000));
            huge.putString("big3", "y".repeat(60000));
            // The three strings hold 140000 characters, more than the 131072 limit, so measuring
            // gives the limit plus one rather than the full size.
            assertEquals(131073, MicrospaceDeltaPayload.encodedNetworkNbtBytes(huge, 131072));

            // Decoding refuses more than 343 cells, an index of 343, and flags of 0 or an unknown bit.
            assertThrows(DecoderException.class, () -> decodeWithCells(world, 344, 0, 1));
            // Index 343 is one past the last index, 342.
            assertThrows(DecoderException.class, () -> decodeWithCells(world, 1, 343, 1));
            assertThrows(DecoderException.class, () -> decodeWithCells(world, 1, 0, 0));
            // Bit 8 is a flag the decoder does not know.
            assertThrows(DecoderException.class, () -> decodeWithCells(world, 1, 0, 8));
            // An unknown state id reads as air.
            assertTrue(decodeWithCells(world, 1, 0, 1).cells().get(0).state().isAir());
        }
    }

    static RegistryFriendlyByteBuf buffer(TestWorld world) {
        // RegistryFriendlyByteBuf needs registry access, taken here from the test server.
        return new RegistryFriendlyByteBuf(Unpooled.buffer(), world.server.registryAccess());
    }

    /** A hand-written delta: header, then {@code count} claimed cells of which one is written (state id 999999). */
    static MicrospaceDeltaPayload decodeWithCells(TestWorld world, int count, int index, int flags) {
        RegistryFriendlyByteBuf buffer = buffer(world);
        // Fields go in the order the codec reads them: host, UUID, boolean, varint, long, boolean,
        // then the cell count.
        buffer.writeBlockPos(HOST);
        buffer.writeUUID(UUID.randomUUID());
        buffer.writeBoolean(true);
        buffer.writeVarInt(1);
        buffer.writeLong(0L);
        buffer.writeBoolean(false);
        // The decoder checks this count against the 343-cell limit; only one cell is written after
        // it.
        buffer.writeVarInt(count);
        buffer.writeVarInt(index);
        // Flags are written as one byte, so 0 and 8 go through unchanged.
        buffer.writeByte(flags);
        // No block state has id 999999, which the decoder reads as air.
        buffer.writeVarInt(999999);
        return MicrospaceDeltaPayload.STREAM_CODEC.decode(buffer);
    }
}
