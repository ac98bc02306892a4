// Stand-in for Minecraft's Inventory: a player's 36 main slots (0-8 hotbar), 4 armour slots and the offhand.
package net.minecraft.world.entity.player;

import java.util.Arrays;
import java.util.List;

import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public class Inventory implements Container {
    public static final int INVENTORY_SIZE = 36;
    public static final int SELECTION_SIZE = 9;
    public static final int NOT_FOUND_INDEX = -1;

    public final List<ItemStack> items = emptySlots(INVENTORY_SIZE);
    public final List<ItemStack> armor = emptySlots(4);
    public final List<ItemStack> offhand = emptySlots(1);
    private final List<List<ItemStack>> compartments = List.of(items, armor, offhand);
    public int selected;
    public final Player player;

    public Inventory(Player player) {
        this.player = player;
    }

    private static List<ItemStack> emptySlots(int size) {
        ItemStack[] slots = new ItemStack[size];
        Arrays.fill(slots, ItemStack.EMPTY);
        return Arrays.asList(slots);
    }

    public static boolean isHotbarSlot(int slot) {
        return slot >= 0 && slot < SELECTION_SIZE;
    }

    /** The stack in the selected hotbar slot. */
    public ItemStack getSelected() {
        return isHotbarSlot(selected) ? items.get(selected) : ItemStack.EMPTY;
    }

    /** Index of the first empty main slot, or -1. */
    public int getFreeSlot() {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isEmpty()) {
                return i;
            }
        }
        return NOT_FOUND_INDEX;
    }

    /**
     * Puts the stack into the inventory: first onto stacks of the same item (the selected slot, then
     * the offhand, then the main slots in order), then into free main slots. The given stack shrinks
     * by what went in; true when all of it went in.
     */
    public boolean add(ItemStack stack) {
        return add(-1, stack);
    }

    /**
     * Minecraft's version also has a creative case, where a stack that does not fit is emptied and
     * true is returned; this stub has none.
     */
    public boolean add(int slot, ItemStack stack) {
        if (stack.isEmpty()) {
            return false;
        }
        if (slot >= 0) {
            if (slot < items.size() && items.get(slot).isEmpty()) {
                items.set(slot, stack.split(stack.getCount()));
                setChanged();
                return true;
            }
            return false;
        }
        int before = stack.getCount();
        mergeInto(items, selected, stack);
        mergeInto(offhand, 0, stack);
        for (int i = 0; i < items.size() && !stack.isEmpty(); i++) {
            mergeInto(items, i, stack);
        }
        for (int i = 0; i < items.size() && !stack.isEmpty(); i++) {
            if (items.get(i).isEmpty()) {
                int moved = Math.min(stack.getCount(), maxFor(stack));
                items.set(i, stack.split(moved));
            }
        }
        if (stack.getCount() != before) {
            setChanged();
        }
        return stack.isEmpty();
    }

    private void mergeInto(List<ItemStack> slots, int index, ItemStack stack) {
        if (index < 0 || index >= slots.size() || stack.isEmpty()) {
            return;
        }
        ItemStack existing = slots.get(index);
        if (existing.isEmpty() || !ItemStack.isSameItemSameComponents(existing, stack)) {
            return;
        }
        int room = maxFor(existing) - existing.getCount();
        if (room > 0) {
            int moved = Math.min(room, stack.getCount());
            existing.grow(moved);
            stack.shrink(moved);
        }
    }

    private int maxFor(ItemStack stack) {
        return Math.min(getMaxStackSize(), stack.getMaxStackSize());
    }

    @Override
    public int getContainerSize() {
        return items.size() + armor.size() + offhand.size();
    }

    @Override
    public boolean isEmpty() {
        for (List<ItemStack> compartment : compartments) {
            for (ItemStack stack : compartment) {
                if (!stack.isEmpty()) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public ItemStack getItem(int slot) {
        for (List<ItemStack> compartment : compartments) {
            if (slot < compartment.size()) {
                return slot >= 0 ? compartment.get(slot) : ItemStack.EMPTY;
            }
            slot -= compartment.size();
        }
        return ItemStack.EMPTY;
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        for (List<ItemStack> compartment : compartments) {
            if (slot < compartment.size()) {
                if (slot >= 0) {
                    compartment.set(slot, stack);
                }
                return;
            }
            slot -= compartment.size();
        }
    }

    @Override
    public ItemStack removeItem(int slot, int amount) {
        ItemStack stack = getItem(slot);
        if (stack.isEmpty() || amount <= 0) {
            return ItemStack.EMPTY;
        }
        ItemStack taken = stack.split(amount);
        if (stack.isEmpty()) {
            setItem(slot, ItemStack.EMPTY);
        }
        setChanged();
        return taken;
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        ItemStack stack = getItem(slot);
        setItem(slot, ItemStack.EMPTY);
        return stack;
    }

    /**
     * Empty in this stub; Minecraft's increments a change counter.
     */
    @Override
    public void setChanged() {
    }

    /**
     * Checks identity instead of distance; Minecraft's accepts any player close enough to the
     * owner.
     */
    @Override
    public boolean stillValid(Player player) {
        return !this.player.isRemoved() && player == this.player;
    }

    @Override
    public void clearContent() {
        for (List<ItemStack> compartment : compartments) {
            for (int i = 0; i < compartment.size(); i++) {
                compartment.set(i, ItemStack.EMPTY);
            }
        }
    }
}
