package dev.galtaria.item;

import dev.galtaria.blockentity.PrecisionSpaceBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * Item of the precision space. A plain stack places an empty space. A stack picked up with the
 * engineering tool (or dropped by a removed space with contents) carries the space's portable
 * data; placing it loads that data and then marks the new space for a portable restore, so it gets
 * a fresh identity and rebuilds its backend from the carried cells and block-entity data.
 */
public final class PrecisionSpaceItem extends BlockItem {

    public PrecisionSpaceItem(final Block block, final Properties properties) {
        super(block, properties);
    }

    @Override
    protected boolean updateCustomBlockEntityTag(final BlockPos pos, final Level level,
                                                 final @Nullable Player player, final ItemStack stack,
                                                 final BlockState state) {
        // The base item loads the stack's block-entity data into the new block entity and reports
        // whether it did. Only a stack that carried data goes on to the restore path.
        final boolean loaded = super.updateCustomBlockEntityTag(pos, level, player, stack, state);
        if (loaded && !level.isClientSide
                && level.getBlockEntity(pos) instanceof PrecisionSpaceBlockEntity space) {
            space.preparePortablePlacement();
        }
        return loaded;
    }
}
