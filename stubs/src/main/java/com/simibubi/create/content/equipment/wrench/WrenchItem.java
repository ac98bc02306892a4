// Stand-in for Create's wrench: turns or (sneaking) picks up IWrenchable blocks.
package com.simibubi.create.content.equipment.wrench;

import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.state.BlockState;

public class WrenchItem extends Item {
    public WrenchItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        BlockState state = context.getLevel().getBlockState(context.getClickedPos());
        if (!(state.getBlock() instanceof IWrenchable wrenchable)) {
            return InteractionResult.PASS;
        }
        // Unlike Create's wrench, this stub skips the check that the player may build.
        Player player = context.getPlayer();
        if (player != null && player.isShiftKeyDown()) {
            return wrenchable.onSneakWrenched(state, context);
        }
        return wrenchable.onWrenched(state, context);
    }
}
