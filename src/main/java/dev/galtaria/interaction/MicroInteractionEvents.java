/*
 * Sends right-clicks on precision space blocks to that block. Sneaking with the engineering tool
 * triggers portable pickup, and any held block item goes to block-item use. Each handled click
 * cancels the event and reports FAIL only when the block's handler returned FAIL, otherwise
 * SUCCESS. Clicks on other blocks pass through untouched.
 */
package dev.galtaria.interaction;

import dev.galtaria.block.PrecisionSpaceBlock;
import dev.galtaria.registry.ModItems;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/** Routes right-clicks on precision spaces to the space block. */
public final class MicroInteractionEvents {

  private MicroInteractionEvents() {}

  public static void onRightClickBlock(final PlayerInteractEvent.RightClickBlock event) {
    final Player player = event.getEntity();
    final Level level = player.level();
    final BlockPos pos = event.getPos();
    final ItemStack stack = player.getItemInHand(event.getHand());

    if (!(level.getBlockState(pos).getBlock() instanceof PrecisionSpaceBlock precisionSpace)) {
      return;
    }

    // Checked before the block-item branch, so a sneaking tool click never reaches block-item use.
    if (stack.is(ModItems.ENGINEERING_TOOL.get()) && player.isShiftKeyDown()) {
      final var result = precisionSpace.handlePortablePickup(level, pos, player);
      // Any handler result other than FAIL, including pass-through ones, is reported as SUCCESS.
      event.setCancellationResult(
          result == ItemInteractionResult.FAIL
              ? InteractionResult.FAIL
              : InteractionResult.SUCCESS);
      event.setCanceled(true);
      return;
    }

    // Any other held item leaves the event uncancelled, so normal handling continues.
    if (stack.getItem() instanceof final BlockItem blockItem) {
      final var result =
          precisionSpace.handleBlockItemUse(
              level, pos, player, event.getHand(), event.getHitVec(), blockItem, stack);
      event.setCancellationResult(
          result == ItemInteractionResult.FAIL
              ? InteractionResult.FAIL
              : InteractionResult.SUCCESS);
      event.setCanceled(true);
    }
  }
}
