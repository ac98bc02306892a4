// Stand-in for catnip's CachedBuffers: buffers of block models and partial models, turned to a facing (a fresh buffer per call; nothing is cached).
package net.createmod.catnip.render;

import java.util.List;

import dev.engine_room.flywheel.lib.model.baked.PartialModel;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.AABB;

public final class CachedBuffers {
    private static final List<AABB> UNIT_CUBE = List.of(new AABB(0, 0, 0, 1, 1, 1));

    private CachedBuffers() {
    }

    /** The state's block model: a unit cube. */
    public static SuperByteBuffer block(BlockState state) {
        return new SuperByteBuffer(UNIT_CUBE);
    }

    public static SuperByteBuffer block(SuperByteBufferCache.Compartment<BlockState> compartment, BlockState state) {
        return block(state);
    }

    public static SuperByteBuffer partial(PartialModel partial, BlockState referenceState) {
        return new SuperByteBuffer(partial.boxes());
    }

    /** The part turned from NORTH to the state's FACING (or HORIZONTAL_FACING). */
    public static SuperByteBuffer partialFacing(PartialModel partial, BlockState referenceState) {
        Direction facing = referenceState.hasProperty(BlockStateProperties.FACING)
                ? referenceState.getValue(BlockStateProperties.FACING)
                : referenceState.hasProperty(BlockStateProperties.HORIZONTAL_FACING)
                ? referenceState.getValue(BlockStateProperties.HORIZONTAL_FACING)
                : Direction.NORTH;
        return partialFacing(partial, referenceState, facing);
    }

    /** The part turned from NORTH to the given facing. */
    public static SuperByteBuffer partialFacing(PartialModel partial, BlockState referenceState, Direction facing) {
        return new SuperByteBuffer(partial.boxes()).rotateCentered(Direction.NORTH, facing);
    }

    /** The part turned from UP to the given facing. */
    public static SuperByteBuffer partialFacingVertical(PartialModel partial, BlockState referenceState, Direction facing) {
        return new SuperByteBuffer(partial.boxes()).rotateCentered(Direction.UP, facing);
    }
}
