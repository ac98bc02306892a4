package dev.galtaria;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.galtaria.blockentity.PrecisionSpaceBlockEntity;
import dev.galtaria.interaction.MicroPos;

import java.nio.file.Path;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MicroGridTest {
    @TempDir
    Path folder;

    @Test
    void placeSpaceAndPlaceStoneInACell() {
        try (TestWorld world = new TestWorld(folder)) {
            BlockPos host = new BlockPos(0, 5, 0);
            PrecisionSpaceBlockEntity space = world.placeSpace(host);
            assertNotNull(space);
            ItemStack stack = world.hold(Blocks.STONE.asItem(), 2);
            InteractionResult result = world.useOnCell(host, 3, 6, 3, Direction.UP);
            world.tick(2);
            System.out.println("result " + result + " stack " + stack.getCount() + " " + world.player.getDisplayedMessages());
            int occupied = 0;
            for (int i = 0; i < MicroPos.CELL_COUNT; i++) {
                if (!space.getState(i).isAir()) {
                    occupied++;
                    System.out.println("cell " + MicroPos.fromIndex(i) + " = " + space.getState(i));
                }
            }
            assertEquals(1, occupied);
            assertEquals(1, stack.getCount());
        }
    }
}
