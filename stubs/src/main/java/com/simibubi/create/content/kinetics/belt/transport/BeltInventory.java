// Stand-in for Create's BeltInventory: the items riding one belt, kept in order (nothing moves them in the stand-in).
package com.simibubi.create.content.kinetics.belt.transport;

import java.util.ArrayList;
import java.util.List;

import com.simibubi.create.content.kinetics.belt.BeltBlockEntity;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

public class BeltInventory {
    private final List<TransportedItemStack> items = new ArrayList<>();

    /**
     * The belt argument is ignored, and unlike Create there is no tick, so items never move along
     * the belt.
     */
    public BeltInventory(BeltBlockEntity belt) {
    }

    public List<TransportedItemStack> getTransportedItems() {
        return items;
    }

    public CompoundTag write(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        ListTag list = new ListTag();
        for (TransportedItemStack item : items) {
            list.add(item.serializeNBT(registries));
        }
        tag.put("Items", list);
        return tag;
    }

    public void read(CompoundTag tag, HolderLookup.Provider registries) {
        items.clear();
        ListTag list = tag.getList("Items", CompoundTag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            items.add(TransportedItemStack.read(registries, list.getCompound(i)));
        }
    }
}
