package dev.galtaria.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.simibubi.create.AllPartialModels;
import com.simibubi.create.content.kinetics.belt.BeltBlock;
import com.simibubi.create.content.kinetics.belt.BeltBlockEntity;
import com.simibubi.create.content.kinetics.belt.transport.TransportedItemStack;

import java.util.Objects;

import net.createmod.catnip.render.CachedBuffers;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Draws a belt segment that sits in a micro cell. The caller has already moved and scaled the pose
 * to the cell, so one unit here is one cell.
 */
final class PrecisionBeltRenderer {
    /** The top of the belt loop, where items rest: 11/16 of the cell's height. */
    private static final float BELT_TOP = 11.0F / 16.0F;
    /** Items are drawn half a cell wide. */
    private static final float ITEM_SCALE = 0.5F;

    private final ItemRenderer itemRenderer;

    PrecisionBeltRenderer(BlockEntityRendererProvider.Context context) {
        this.itemRenderer = context.getItemRenderer();
    }

    void render(BeltBlockEntity belt, float partialTick, PoseStack poseStack, MultiBufferSource buffers, int packedLight, int packedOverlay) {
        BlockState state = belt.getBlockState();
        // The belt model runs along the segment's facing.
        Direction facing = state.getValue(BeltBlock.HORIZONTAL_FACING);
        CachedBuffers.partialFacing(AllPartialModels.BELT_MIDDLE, state, facing)
                .light(packedLight)
                .renderInto(poseStack, buffers.getBuffer(RenderType.solid()));
    }

    /**
     * Draws each item at its place on the belt: beltPosition counts from the segment's back edge
     * along its facing, and sideOffset to the clockwise side of the middle line, both in cells and
     * interpolated from the last tick. The world position, found from the host block and the cell
     * scale, seeds each item's model the way items in the world are seeded by position.
     */
    void renderTransportedItems(BeltBlockEntity belt, float partialTick, PoseStack poseStack, MultiBufferSource buffers,
                                int packedLight, int packedOverlay, BlockPos hostWorldPos, float scale) {
        Direction facing = belt.getBlockState().getValue(BeltBlock.HORIZONTAL_FACING);
        Direction side = facing.getClockWise();
        BlockPos cell = belt.getBlockPos();

        for (TransportedItemStack item : belt.getInventory().getTransportedItems()) {
            if (item.stack == null || item.stack.isEmpty()) {
                continue;
            }
            float along = Mth.lerp(partialTick, item.prevBeltPosition, item.beltPosition) - 0.5F;
            float across = Mth.lerp(partialTick, item.prevSideOffset, item.sideOffset);
            // Cell-local place of the item's centre, resting on top of the belt.
            float x = 0.5F + facing.getStepX() * along + side.getStepX() * across;
            float y = BELT_TOP + ITEM_SCALE / 2.0F;
            float z = 0.5F + facing.getStepZ() * along + side.getStepZ() * across;

            double worldX = hostWorldPos.getX() + (cell.getX() + x) * scale;
            double worldY = hostWorldPos.getY() + (cell.getY() + y) * scale;
            double worldZ = hostWorldPos.getZ() + (cell.getZ() + z) * scale;
            int seed = Objects.hash(worldX, worldY, worldZ);

            poseStack.pushPose();
            poseStack.translate(x, y, z);
            poseStack.scale(ITEM_SCALE, ITEM_SCALE, ITEM_SCALE);
            itemRenderer.renderStatic(item.stack, ItemDisplayContext.FIXED, packedLight, packedOverlay,
                    poseStack, buffers, belt.getLevel(), seed);
            poseStack.popPose();
        }
    }
}
