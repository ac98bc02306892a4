// Stand-in for Create's TransportedItemStack: an item stack riding a belt, with its place along and across it (now and last tick).
package com.simibubi.create.content.kinetics.belt.transport;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

public class TransportedItemStack {
    public ItemStack stack;
    /** Blocks from the belt's start along its facing. */
    public float beltPosition;
    /** Blocks to the side (positive: clockwise of the facing) of the belt's middle line. */
    public float sideOffset;
    public float prevBeltPosition;
    public float prevSideOffset;

    public TransportedItemStack(ItemStack stack) {
        this.stack = stack;
    }

    public CompoundTag serializeNBT(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        tag.put("Item", stack.save(registries));
        tag.putFloat("Pos", beltPosition);
        tag.putFloat("PrevPos", prevBeltPosition);
        tag.putFloat("Offset", sideOffset);
        tag.putFloat("PrevOffset", prevSideOffset);
        return tag;
    }

    public static TransportedItemStack read(HolderLookup.Provider registries, CompoundTag tag) {
        TransportedItemStack item = new TransportedItemStack(ItemStack.parseOptional(registries, tag.getCompound("Item")));
        item.beltPosition = tag.getFloat("Pos");
        item.prevBeltPosition = tag.getFloat("PrevPos");
        item.sideOffset = tag.getFloat("Offset");
        item.prevSideOffset = tag.getFloat("PrevOffset");
        return item;
    }
}
