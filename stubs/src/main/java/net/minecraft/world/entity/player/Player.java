// Stand-in for Minecraft's Player: a living entity with an inventory, abilities, an open menu and chat/action-bar messages.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.OptionalInt;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import org.jetbrains.annotations.Nullable;

public abstract class Player extends LivingEntity {
    private final Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();
    /** The menu the player has open, or null when none is. */
    @Nullable
    public AbstractContainerMenu containerMenu;
    private final List<DisplayedMessage> displayedMessages = new ArrayList<>();

    protected Player(Level level, BlockPos pos, float yRot) {
        super(EntityType.PLAYER, level);
        moveTo(pos.getX() + 0.5D, pos.getY(), pos.getZ() + 0.5D, yRot, 0.0F);
        setYHeadRot(yRot);
    }

    public Inventory getInventory() {
        return inventory;
    }

    public Abilities getAbilities() {
        return abilities;
    }

    public boolean isCreative() {
        return abilities.instabuild;
    }

    public boolean mayBuild() {
        return abilities.mayBuild;
    }

    @Override
    public float getEyeHeight() {
        return 1.62F;
    }

    @Override
    public ItemStack getMainHandItem() {
        return inventory.getSelected();
    }

    @Override
    public ItemStack getOffhandItem() {
        return inventory.offhand.get(0);
    }

    @Override
    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        if (hand == InteractionHand.MAIN_HAND) {
            if (Inventory.isHotbarSlot(inventory.selected)) {
                inventory.items.set(inventory.selected, stack);
            }
        } else {
            inventory.offhand.set(0, stack);
        }
    }

    /** Shows a message in chat (overlay false) or above the hotbar (overlay true); recorded in order. */
    public void displayClientMessage(Component message, boolean overlay) {
        displayedMessages.add(new DisplayedMessage(message, overlay));
    }

    /** Every message shown so far, oldest first. */
    public List<DisplayedMessage> getDisplayedMessages() {
        return Collections.unmodifiableList(displayedMessages);
    }

    /** The last message shown, or null. */
    @Nullable
    public Component getLastDisplayedMessage() {
        return displayedMessages.isEmpty() ? null : displayedMessages.get(displayedMessages.size() - 1).message();
    }

    /** Throws the stack out from the player's eyes as an item entity in the level. */
    @Nullable
    public ItemEntity drop(ItemStack stack, boolean includeThrowerName) {
        if (stack.isEmpty()) {
            return null;
        }
        ItemEntity entity = new ItemEntity(level(), getX(), getEyeY() - 0.3D, getZ(), stack);
        level().addFreshEntity(entity);
        return entity;
    }

    /** Opening menus happens on the server player; elsewhere nothing opens. */
    public OptionalInt openMenu(@Nullable MenuProvider menuProvider) {
        return OptionalInt.empty();
    }

    public record DisplayedMessage(Component message, boolean overlay) {
    }
}
