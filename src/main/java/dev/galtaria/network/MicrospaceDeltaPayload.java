/*
 * Sends a batch of per-cell changes for one microspace at a host block position, along with
 * backend bookkeeping fields, as a custom payload. Each CellDelta carries a flag byte that decides
 * which of block state, kinetic data and block-entity NBT follow it on the wire. Encode writes
 * these sections in flag order and decode reads them back the same way, rejecting bad counts,
 * indices and flags. The conservative sizing helpers and encodedNetworkNbtBytes let callers
 * estimate a payload's encoded size in bytes before building it, to compare against the byte
 * budget constants.
 */
package dev.galtaria.network;

import dev.galtaria.interaction.MicroPos;

import io.netty.handler.codec.DecoderException;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public record MicrospaceDeltaPayload(
        BlockPos hostPos,
        UUID microspaceId,
        boolean backendInitialized,
        int backendLayoutVersion,
        long backendAllocationIndex,
        boolean portableRestorePending,
        List<CellDelta> cells
) implements CustomPacketPayload {
    /**
     * Bits combined in CellDelta.flags; e.g. 5 means a state plus block-entity data with no
     * kinetic section, and 3 means a state plus kinetic data.
     */
    public static final int FLAG_STATE = 1;
    public static final int FLAG_KINETIC = 2;
    public static final int FLAG_BLOCK_ENTITY = 4;
    /**
     * The mask of every known bit (7); decode rejects a flag byte that has any other bit set.
     */
    private static final int VALID_FLAGS = FLAG_STATE | FLAG_KINETIC | FLAG_BLOCK_ENTITY;
    /**
     * Both the decoded cell count and each cell index are bounded by the number of micro-cells.
     */
    private static final int MAX_CELLS = MicroPos.CELL_COUNT;
    /**
     * Byte budgets exposed for callers; nothing in this class enforces them.
     */
    public static final int TARGET_MAX_ENCODED_BYTES = 256 * 1024;
    public static final int MAX_SINGLE_BLOCK_ENTITY_NBT_BYTES = 128 * 1024;
    public static final int FULL_SNAPSHOT_BLOCK_ENTITY_BUDGET_BYTES = 192 * 1024;
    /**
     * These are per-packet and per-section allowances. Wire maxima: header ≤44 bytes (8 position,
     * 16 UUID, booleans, two VarInts up to 5 each, a long); state one VarInt ≤5; kinetic 1
     * presence + 28 floats + 8 long + 10 VarInts + 2 booleans = 49.
     */
    private static final int CONSERVATIVE_PACKET_BASE_BYTES = 64;
    private static final int CONSERVATIVE_CELL_BASE_BYTES = 16;
    private static final int CONSERVATIVE_STATE_BYTES = 5;
    private static final int CONSERVATIVE_KINETIC_BYTES = 52;

    public static final CustomPacketPayload.Type<MicrospaceDeltaPayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("galtaria", "microspace_delta"));

    /**
     * Copies the list so later changes to the caller's list do not reach the record; List.copyOf
     * throws on a null list or a null element.
     */
    public MicrospaceDeltaPayload {
        cells = List.copyOf(cells);
    }

    public static final StreamCodec<RegistryFriendlyByteBuf, MicrospaceDeltaPayload> STREAM_CODEC =
            new StreamCodec<>() {
                @Override
                public MicrospaceDeltaPayload decode(RegistryFriendlyByteBuf buffer) {
                    BlockPos hostPos = buffer.readBlockPos();
                    UUID microspaceId = buffer.readUUID();
                    boolean backendInitialized = buffer.readBoolean();
                    int backendLayoutVersion = buffer.readVarInt();
                    long backendAllocationIndex = buffer.readLong();
                    boolean portableRestorePending = buffer.readBoolean();
                    int count = buffer.readVarInt();
                    // The count is bounded before the ArrayList is sized, so a corrupt VarInt
                    // cannot request a huge allocation.
                    if (count < 0 || count > MAX_CELLS) {
                        throw new DecoderException("Invalid Precision Engineering delta cell count: " + count);
                    }
                    List<CellDelta> cells = new ArrayList<>(count);
                    for (int i = 0; i < count; i++) {
                        int index = buffer.readVarInt();
                        if (index < 0 || index >= MAX_CELLS) {
                            throw new DecoderException("Invalid Precision Engineering micro-cell index: " + index);
                        }
                        // Flags must be non-zero and must stay within VALID_FLAGS; e.g. 0 or 8
                        // throws here.
                        int flags = buffer.readUnsignedByte();
                        if (flags == 0 || (flags & ~VALID_FLAGS) != 0) {
                            throw new DecoderException("Invalid Precision Engineering delta flags: " + flags);
                        }
                        BlockState state = null;
                        if ((flags & FLAG_STATE) != 0) {
                            int stateId = buffer.readVarInt();
                            // An unknown state id falls back to air instead of failing the whole
                            // decode.
                            state = Block.BLOCK_STATE_REGISTRY.byId(stateId);
                            if (state == null) {
                                state = Blocks.AIR.defaultBlockState();
                            }
                        }
                        KineticDelta kinetic = null;
                        // Under the kinetic flag a presence boolean comes first; when it is false
                        // the cell keeps a null KineticDelta, mirroring encode.
                        if ((flags & FLAG_KINETIC) != 0 && buffer.readBoolean()) {
                            // Reads run left to right, so this argument order must match the write
                            // order of the kinetic fields in encode.
                            kinetic = new KineticDelta(
                                    buffer.readFloat(),
                                    buffer.readFloat(),
                                    buffer.readLong(),
                                    buffer.readVarInt(),
                                    buffer.readFloat(),
                                    buffer.readFloat(),
                                    buffer.readFloat(),
                                    buffer.readFloat(),
                                    buffer.readFloat(),
                                    buffer.readVarInt(),
                                    buffer.readBoolean(),
                                    buffer.readBoolean()
                            );
                        }
                        CompoundTag blockEntityData = null;
                        if ((flags & FLAG_BLOCK_ENTITY) != 0) {
                            blockEntityData = buffer.readNbt();
                        }
                        cells.add(new CellDelta(index, flags, state, kinetic, blockEntityData));
                    }
                    return new MicrospaceDeltaPayload(hostPos, microspaceId, backendInitialized, backendLayoutVersion, backendAllocationIndex, portableRestorePending, cells);
                }

                @Override
                public void encode(RegistryFriendlyByteBuf buffer, MicrospaceDeltaPayload payload) {
                    buffer.writeBlockPos(payload.hostPos());
                    buffer.writeUUID(payload.microspaceId());
                    buffer.writeBoolean(payload.backendInitialized());
                    buffer.writeVarInt(payload.backendLayoutVersion());
                    buffer.writeLong(payload.backendAllocationIndex());
                    buffer.writeBoolean(payload.portableRestorePending());
                    // Encode writes the count, indices and flags as given; limits are checked only
                    // by decode on the receiving side.
                    buffer.writeVarInt(payload.cells().size());
                    for (CellDelta cell : payload.cells()) {
                        buffer.writeVarInt(cell.index());
                        buffer.writeByte(cell.flags());
                        if ((cell.flags() & FLAG_STATE) != 0) {
                            // Under FLAG_STATE a null state is written as air's id, and it decodes
                            // as air.
                            BlockState state = cell.state() == null ? Blocks.AIR.defaultBlockState() : cell.state();
                            buffer.writeVarInt(Block.BLOCK_STATE_REGISTRY.getId(state));
                        }
                        if ((cell.flags() & FLAG_KINETIC) != 0) {
                            KineticDelta kinetic = cell.kinetic();
                            // The presence boolean lets a kinetic-flagged cell carry no
                            // KineticDelta.
                            buffer.writeBoolean(kinetic != null);
                            if (kinetic != null) {
                                buffer.writeFloat(kinetic.speed());
                                buffer.writeFloat(kinetic.theoreticalSpeed());
                                buffer.writeLong(kinetic.network());
                                buffer.writeVarInt(kinetic.source());
                                buffer.writeFloat(kinetic.stress());
                                buffer.writeFloat(kinetic.capacity());
                                buffer.writeFloat(kinetic.rawNativeCapacity());
                                buffer.writeFloat(kinetic.effectiveNativeCapacity());
                                buffer.writeFloat(kinetic.importedCapacity());
                                buffer.writeVarInt(kinetic.networkSize());
                                buffer.writeBoolean(kinetic.overstressed());
                                buffer.writeBoolean(kinetic.generator());
                            }
                        }
                        if ((cell.flags() & FLAG_BLOCK_ENTITY) != 0) {
                            buffer.writeNbt(cell.blockEntityData());
                        }
                    }
                }
            };

    public static int conservativePacketBaseBytes() {
        return CONSERVATIVE_PACKET_BASE_BYTES;
    }

    /**
     * Sums fixed allowances for each flagged section, plus the caller-measured NBT size with a
     * one-byte minimum; e.g. flags 7 with 300 NBT bytes gives 16 + 5 + 52 + 300 = 373.
     */
    public static int conservativeCellEncodedBytes(CellDelta cell, int blockEntityNbtBytes) {
        int bytes = CONSERVATIVE_CELL_BASE_BYTES;
        if ((cell.flags() & FLAG_STATE) != 0) {
            bytes += CONSERVATIVE_STATE_BYTES;
        }
        if ((cell.flags() & FLAG_KINETIC) != 0) {
            bytes += CONSERVATIVE_KINETIC_BYTES;
        }
        if ((cell.flags() & FLAG_BLOCK_ENTITY) != 0) {
            bytes += Math.max(blockEntityNbtBytes, 1);
        }
        return bytes;
    }

    /**
     * Counts the tag's type id byte plus its body through a counting stream that stops once the
     * limit would be passed. A null tag counts as one byte. Both an overflow and any other
     * IOException return stopAfterBytes + 1, so any result above the limit means too large or
     * unwritable; e.g. limit 100 and a 150-byte tag gives 101.
     */
    public static int encodedNetworkNbtBytes(CompoundTag tag, int stopAfterBytes) {
        if (tag == null) {
            return 1;
        }
        LimitedCountingOutputStream counter = new LimitedCountingOutputStream(stopAfterBytes);
        try (DataOutputStream output = new DataOutputStream(counter)) {
            output.writeByte(tag.getId());
            tag.write(output);
            output.flush();
            return counter.count();
        } catch (SizeLimitExceededException exceeded) {
            return stopAfterBytes + 1;
        } catch (IOException malformedOrUnserializableNbt) {
            return stopAfterBytes + 1;
        }
    }

    /**
     * Discards data and only counts bytes, throwing as soon as a write would pass the limit, so a
     * large tag is never fully serialized.
     */
    private static final class LimitedCountingOutputStream extends OutputStream {
        private final int stopAfterBytes;
        private int count;

        private LimitedCountingOutputStream(int stopAfterBytes) {
            // A negative limit is treated as zero, so any write then throws.
            this.stopAfterBytes = Math.max(stopAfterBytes, 0);
        }

        private int count() {
            return count;
        }

        @Override
        public void write(int value) throws IOException {
            increment(1);
        }

        @Override
        public void write(byte[] bytes, int offset, int length) throws IOException {
            // A negative length throws instead of being added, which would otherwise lower the
            // count.
            if (length < 0) {
                throw new IndexOutOfBoundsException("Negative write length");
            }
            increment(length);
        }

        private void increment(int amount) throws SizeLimitExceededException {
            // Compared by subtraction so count + amount cannot overflow int; e.g. limit 10, count
            // 8, amount 3 throws and count stays 8.
            if (amount > stopAfterBytes - count) {
                throw new SizeLimitExceededException();
            }
            count += amount;
        }
    }

    /**
     * A distinct IOException subtype, so a size-limit stop can be caught apart from other write
     * failures.
     */
    private static final class SizeLimitExceededException extends IOException {
    }

    /**
     * index selects the micro-cell, and flags decides which of the other fields are written;
     * fields whose bit is clear are ignored by encode.
     */
    public record CellDelta(int index, int flags, BlockState state, KineticDelta kinetic, CompoundTag blockEntityData) {
    }

    /**
     * Encoded in declaration order: two floats, a long, a VarInt, five floats, a VarInt and two
     * booleans.
     */
    public record KineticDelta(
            float speed,
            float theoreticalSpeed,
            long network,
            int source,
            float stress,
            float capacity,
            float rawNativeCapacity,
            float effectiveNativeCapacity,
            float importedCapacity,
            int networkSize,
            boolean overstressed,
            boolean generator
    ) {
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
