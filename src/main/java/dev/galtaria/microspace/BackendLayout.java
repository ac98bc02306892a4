/*
 * Computes a backend's origin block under one of two placement schemes, chosen by layout version.
 * Legacy backends hash their UUID into a chunk inside a 300,000-chunk square and sit 24 blocks
 * below the build limit. Packed backends split a sequential allocation index into a chunk in a
 * 100,000-chunk square and a vertical slot within that chunk's column. Both schemes place the
 * origin four blocks into the chunk on X and Z.
 */
package dev.galtaria.microspace;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

/** Placement policy for Precision Engineering private backends. */
public final class BackendLayout {
    public static final int LEGACY_LAYOUT = 0;
    public static final int PACKED_LAYOUT_V1 = 1;
    public static final int CURRENT_LAYOUT = PACKED_LAYOUT_V1;
    /**
     * This marker is negative, so base rejects it for the packed layout.
     */
    public static final long UNALLOCATED = -1L;

    // Legacy placement domain, chosen from the backend UUID.
    private static final int LEGACY_CHUNK_MIN = -1_600_000;
    private static final int LEGACY_CHUNK_SPAN = 300_000;

    // Packed domain: a 100,000 x 100,000 chunk grid. Each chunk column stacks
    // slots ten blocks apart, starting two blocks above the minimum build height.
    private static final int PACKED_CHUNK_MIN = 1_300_000;
    private static final int PACKED_CHUNK_SPAN = 100_000;
    private static final long PACKED_CHUNK_CAPACITY = (long) PACKED_CHUNK_SPAN * PACKED_CHUNK_SPAN;
    private static final int LOCAL_OFFSET = 4;
    private static final int VERTICAL_SLOT_STRIDE = 10;
    private static final int FIRST_BASE_Y_OFFSET = 2;

    private BackendLayout() {}

    /**
     * Legacy backends derive their origin from the UUID; packed backends from
     * their allocation index.
     */
    public static BlockPos base(Level level, UUID id, int layoutVersion, long allocationIndex) {
        if (layoutVersion == LEGACY_LAYOUT) {
            return legacyBase(level, id);
        }
        if (layoutVersion != PACKED_LAYOUT_V1) {
            throw new IllegalStateException("Unsupported Precision Engineering backend layout: " + layoutVersion);
        }
        if (allocationIndex < 0L) {
            throw new IllegalArgumentException("Packed backend requires a non-negative allocation index");
        }
        return packedBase(level, allocationIndex);
    }

    public static int slotCount(Level level) {
        int usableHeight = level.getMaxBuildHeight() - level.getMinBuildHeight();
        // Slots per column are the build height divided by the ten-block stride, rounded down,
        // with a minimum of one; a 384-block-tall level gives 38.
        return Math.max(1, usableHeight / VERTICAL_SLOT_STRIDE);
    }

    private static BlockPos legacyBase(Level level, UUID id) {
        long mixedMost = mix64(id.getMostSignificantBits());
        long mixedLeast = mix64(id.getLeastSignificantBits() ^ Long.rotateLeft(mixedMost, 23));
        // The cast keeps only the low 32 bits, and floorMod keeps the offset within [0, span) even
        // when those bits form a negative int.
        int chunkX = LEGACY_CHUNK_MIN + Math.floorMod((int) mixedMost, LEGACY_CHUNK_SPAN);
        int chunkZ = LEGACY_CHUNK_MIN + Math.floorMod((int) (mixedLeast >>> 32), LEGACY_CHUNK_SPAN);
        int y = level.getMaxBuildHeight() - 24;
        return new BlockPos((chunkX << 4) + LOCAL_OFFSET, y, (chunkZ << 4) + LOCAL_OFFSET);
    }

    private static BlockPos packedBase(Level level, long allocationIndex) {
        int slots = slotCount(level);
        // Indices fill every slot of one column before moving to the next chunk: with 38 slots,
        // index 40 gives chunk ordinal 1 and slot 2, so y is the minimum build height plus 22.
        long chunkOrdinal = Math.floorDiv(allocationIndex, slots);
        if (chunkOrdinal >= PACKED_CHUNK_CAPACITY) {
            throw new IllegalStateException("Precision Engineering packed backend region exhausted");
        }
        int slot = Math.floorMod(allocationIndex, slots);
        // Ordinals advance along X first and move to the next Z row every 100,000 chunks.
        int chunkX = PACKED_CHUNK_MIN + (int) (chunkOrdinal % PACKED_CHUNK_SPAN);
        int chunkZ = PACKED_CHUNK_MIN + (int) (chunkOrdinal / PACKED_CHUNK_SPAN);
        int y = level.getMinBuildHeight() + FIRST_BASE_Y_OFFSET + slot * VERTICAL_SLOT_STRIDE;
        // Shifting left by four turns chunk coordinates into block coordinates.
        return new BlockPos((chunkX << 4) + LOCAL_OFFSET, y, (chunkZ << 4) + LOCAL_OFFSET);
    }

    private static long mix64(long value) {
        value = (value ^ (value >>> 33)) * 0xff51afd7ed558ccdL;
        value = (value ^ (value >>> 33)) * 0xc4ceb9fe1a85ec53L;
        return value ^ (value >>> 33);
    }
}
