// Stand-in for Minecraft's HopperBlockEntity: a vanilla hopper with 5 item slots.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.HopperMenu;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Unlike the game's hopper, this stub never moves items: it has no tick and no transfer cooldown.
 */
public class HopperBlockEntity extends RandomizableContainerBlockEntity {
    public static final int CONTAINER_SIZE = 5;

    public HopperBlockEntity(BlockPos pos, BlockState state) {
        super(BlockEntityType.HOPPER, pos, state, CONTAINER_SIZE);
    }

    @Override
    protected Component getDefaultName() {
        return Component.translatable("container.hopper");
    }

    @Override
    protected AbstractContainerMenu createMenu(int containerId, Inventory playerInventory) {
        return new HopperMenu(containerId, playerInventory, this);
    }
}
