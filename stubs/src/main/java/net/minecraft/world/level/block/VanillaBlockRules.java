// Host helper (no Minecraft counterpart): the shared plain rules of the stand-in game blocks.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DirectionProperty;

final class VanillaBlockRules {
    private VanillaBlockRules() {
    }

    /** Opens the block entity's menu for the player on the server. */
    static InteractionResult openMenu(Level level, BlockPos pos, Player player) {
        if (!level.isClientSide && level.getBlockEntity(pos) instanceof MenuProvider provider) {
            player.openMenu(provider);
        }
        return InteractionResult.SUCCESS;
    }

    static BlockState rotateFacing(BlockState state, DirectionProperty facing, Rotation rotation) {
        return state.setValue(facing, rotation.rotate(state.getValue(facing)));
    }

    static BlockState mirrorFacing(BlockState state, DirectionProperty facing, Mirror mirror) {
        return state.setValue(facing, mirror.mirror(state.getValue(facing)));
    }
}
