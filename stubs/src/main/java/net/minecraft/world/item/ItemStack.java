// Stand-in for Minecraft's ItemStack: an item with a count and (when set) block-entity data.
package net.minecraft.world.item;

import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import org.jetbrains.annotations.Nullable;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(Items.AIR, 0);

    private final Item item;
    private int count;
    // Plain form of the BLOCK_ENTITY_DATA component: the target type and the data to load.
    @Nullable
    private BlockEntityType<?> blockEntityType;
    @Nullable
    private CompoundTag blockEntityData;

    public ItemStack(Item item) {
        this(item, 1);
    }

    public ItemStack(Item item, int count) {
        this.item = item == null ? Items.AIR : item;
        this.count = count;
    }

    public boolean isEmpty() {
        return this == EMPTY || item == Items.AIR || count <= 0;
    }

    public Item getItem() {
        return isEmpty() ? Items.AIR : item;
    }

    public boolean is(Item other) {
        return getItem() == other;
    }

    public int getCount() {
        return isEmpty() ? 0 : count;
    }

    public void setCount(int count) {
        if (this != EMPTY) {
            this.count = count;
        }
    }

    public void grow(int amount) {
        setCount(getCount() + amount);
    }

    public void shrink(int amount) {
        grow(-amount);
    }

    public int getMaxStackSize() {
        return getItem().getDefaultMaxStackSize();
    }

    /** Takes up to {@code amount} items off this stack into a new stack. */
    public ItemStack split(int amount) {
        int taken = Math.min(amount, getCount());
        ItemStack result = copyWithCount(taken);
        shrink(taken);
        return result;
    }

    public ItemStack copy() {
        return copyWithCount(getCount());
    }

    public ItemStack copyWithCount(int count) {
        if (isEmpty() || count <= 0) {
            return EMPTY;
        }
        ItemStack copy = new ItemStack(item, count);
        copy.blockEntityType = blockEntityType;
        copy.blockEntityData = blockEntityData == null ? null : blockEntityData.copy();
        return copy;
    }

    public Component getHoverName() {
        return getItem().getName(this);
    }

    /** Uses this stack on a block through its item. */
    public InteractionResult useOn(UseOnContext context) {
        return getItem().useOn(context);
    }

    /** Lets the item react to having broken a block. */
    public void mineBlock(Level level, BlockState state, BlockPos pos, Player player) {
        getItem().mineBlock(this, level, state, pos, player);
    }

    /** The block-entity data this stack carries (see BlockItem.setBlockEntityData), or null. */
    @Nullable
    public CompoundTag getBlockEntityData() {
        return blockEntityData;
    }

    @Nullable
    public BlockEntityType<?> getBlockEntityDataType() {
        return blockEntityType;
    }

    void setBlockEntityData(@Nullable BlockEntityType<?> type, @Nullable CompoundTag data) {
        this.blockEntityType = data == null ? null : type;
        this.blockEntityData = data;
    }

    /**
     * Writes the stack into {@code outputTag} (a CompoundTag): "id" (item id), "count" and, when it
     * carries block-entity data, "components" / "minecraft:block_entity_data" holding that data
     * with the block-entity type's id under "id".
     */
    public Tag save(HolderLookup.Provider registries, Tag outputTag) {
        if (isEmpty()) {
            throw new IllegalStateException("Empty stacks are not encoded");
        }
        CompoundTag tag = (CompoundTag) outputTag;
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(getItem());
        tag.putString("id", id == null ? "minecraft:air" : id.toString());
        tag.putInt("count", getCount());
        if (blockEntityData != null && blockEntityType != null) {
            CompoundTag data = blockEntityData.copy();
            ResourceLocation typeId = BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(blockEntityType);
            if (typeId != null) {
                data.putString("id", typeId.toString());
            }
            CompoundTag components = new CompoundTag();
            components.put("minecraft:block_entity_data", data);
            tag.put("components", components);
        }
        return tag;
    }

    public Tag save(HolderLookup.Provider registries) {
        return save(registries, new CompoundTag());
    }

    /** Reads a stack written by save; unknown items or a bad tag give EMPTY. */
    public static ItemStack parseOptional(HolderLookup.Provider registries, CompoundTag tag) {
        if (tag.isEmpty()) {
            return EMPTY;
        }
        ResourceLocation id = ResourceLocation.tryParse(tag.getString("id"));
        Item item = id == null ? null : BuiltInRegistries.ITEM.get(id);
        if (item == null || item == Items.AIR) {
            return EMPTY;
        }
        int count = tag.contains("count") ? tag.getInt("count") : 1;
        ItemStack stack = new ItemStack(item, count);
        CompoundTag components = tag.getCompound("components");
        if (components.contains("minecraft:block_entity_data")) {
            CompoundTag data = components.getCompound("minecraft:block_entity_data").copy();
            ResourceLocation typeId = ResourceLocation.tryParse(data.getString("id"));
            data.remove("id");
            BlockEntityType<?> type = typeId == null ? null : BuiltInRegistries.BLOCK_ENTITY_TYPE.get(typeId);
            if (type != null) {
                stack.setBlockEntityData(type, data);
            }
        }
        return stack;
    }

    /** Same item and same data (counts may differ): such stacks can merge. */
    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        if (!a.is(b.getItem())) {
            return false;
        }
        if (a.isEmpty() && b.isEmpty()) {
            return true;
        }
        return a.blockEntityType == b.blockEntityType && Objects.equals(a.blockEntityData, b.blockEntityData);
    }

    @Override
    public String toString() {
        return getCount() + " " + getItem();
    }
}
