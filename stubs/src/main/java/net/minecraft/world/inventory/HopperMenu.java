// Stand-in for Minecraft's HopperMenu: the 5 slots of a hopper-like container, plus the player's inventory.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;

public class HopperMenu extends AbstractContainerMenu {
    public static final int CONTAINER_SIZE = 5;
    private final Container hopper;

    public HopperMenu(int containerId, Inventory playerInventory, Container container) {
        super(MenuType.HOPPER, containerId);
        if (container.getContainerSize() < CONTAINER_SIZE) {
            throw new IllegalArgumentException("Container size " + container.getContainerSize() + " is below " + CONTAINER_SIZE);
        }
        this.hopper = container;
        container.startOpen(playerInventory.player);
        for (int i = 0; i < CONTAINER_SIZE; i++) {
            addSlot(new Slot(container, i, 44 + i * 18, 20));
        }
        addPlayerSlots(playerInventory, 8, 51);
    }

    @Override
    public void removed(Player player) {
        // As in ChestMenu, the stub base method does nothing, unlike Minecraft's, which returns
        // the cursor stack to the player.
        super.removed(player);
        hopper.stopOpen(player);
    }
}
