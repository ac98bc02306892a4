package dev.galtaria;

import com.simibubi.create.AllBlocks;
import dev.galtaria.blockentity.PrecisionSpaceBlockEntity;
import dev.galtaria.registry.ModBlocks;
import java.nio.file.Path;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeverBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TmpProbeU1Test {
    @TempDir Path folder;
    @Test
    void probe() {
        try (TestWorld world = new TestWorld(folder)) {
            BlockState shaft = AllBlocks.SHAFT.getDefaultState().setValue(BlockStateProperties.AXIS, Direction.Axis.X);
            PrecisionSpaceBlockEntity space = CouplersTest.spaceWith(world, shaft, ModBlocks.UNIVERSAL_PRECISION_PORT.get());
            BlockPos port = CouplersTest.HOST.east();
            world.level.setBlock(port.east(), AllBlocks.CREATIVE_MOTOR.getDefaultState().setValue(BlockStateProperties.FACING, Direction.WEST), 3);
            BlockPos bridge = CouplersTest.backend(world, space, CouplersTest.EAST_CENTRE).east();
            BlockPos cell = CouplersTest.backend(world, space, CouplersTest.EAST_CENTRE);
            for (int t = 0; t < 40; t++) {
                world.tick(1);
                var be = world.level.getBlockEntity(bridge);
                var sb = (com.simibubi.create.content.kinetics.base.KineticBlockEntity) world.level.getBlockEntity(cell);
                System.out.println("K t" + t + " bridge " + world.level.getBlockState(bridge).getBlock() + " " + System.identityHashCode(be) + " shaft " + sb.getSpeed() + " snap " + space.getKineticSpeed(CouplersTest.EAST_CENTRE.index()) + " net " + sb.network + " src " + sb.source + " theo " + sb.getTheoreticalSpeed());
            }
            // redstone
            world.level.setBlock(port.east(), Blocks.AIR.defaultBlockState(), 3);
            for (int i = 0; i < 3; i++) CouplersTest.sneakClick(world, port, new String[]{"ITEM","FLUID","REDSTONE"}[i]);
            world.level.setBlock(port.above(), Blocks.LEVER.defaultBlockState().setValue(LeverBlock.POWERED, true), 3);
            for (int t = 0; t < 40; t++) {
                world.tick(1);
                BlockPos rb = CouplersTest.backend(world, space, CouplersTest.EAST_CENTRE).east();
                System.out.println("R t" + t + " bridge " + world.level.getBlockState(rb));
            }
        }
    }
}
