/*
 * Keeps one persisted counter per level that hands out backend slot indices in increasing order.
 * Callers take fresh indices from allocate and use reserveThrough to push the counter past an
 * index they already know, so allocate never returns that index again.
 */
package dev.galtaria.microspace;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/** Monotonic persistent allocator for packed backend slots. */
public final class BackendAllocationSavedData extends SavedData {
    private static final String DATA_NAME = "galtaria_backend_allocations";
    private static final String TAG_NEXT_INDEX = "NextIndex";

    private long nextIndex = 0L;

    public static BackendAllocationSavedData get(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(
                        BackendAllocationSavedData::new,
                        BackendAllocationSavedData::load
                ),
                DATA_NAME
        );
    }

    public static BackendAllocationSavedData load(CompoundTag tag, HolderLookup.Provider provider) {
        BackendAllocationSavedData data = new BackendAllocationSavedData();
        // A missing tag reads as zero, and a stored negative value is clamped to zero, so
        // allocation never starts below zero.
        data.nextIndex = Math.max(0L, tag.getLong(TAG_NEXT_INDEX));
        return data;
    }

    public synchronized long allocate() {
        if (nextIndex == Long.MAX_VALUE) {
            throw new IllegalStateException("Precision Engineering backend allocation space exhausted");
        }
        // Post-increment returns the current value, for example 7, and leaves 8 for the next call;
        // setDirty makes the level write the new counter.
        long allocated = nextIndex++;
        setDirty();
        return allocated;
    }

    /** Advances the next index past an already-known persisted index so it is never reused. */
    public synchronized void reserveThrough(long allocatedIndex) {
        // Indices below the counter are already covered: with nextIndex 10, reserving 4 changes
        // nothing, while reserving 12 sets the counter to 13.
        if (allocatedIndex < 0L || allocatedIndex < nextIndex) {
            return;
        }
        if (allocatedIndex == Long.MAX_VALUE) {
            throw new IllegalStateException("Precision Engineering backend allocation space exhausted");
        }
        nextIndex = allocatedIndex + 1L;
        setDirty();
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        tag.putLong(TAG_NEXT_INDEX, nextIndex);
        return tag;
    }
}
