// Stand-in for Minecraft's ItemRenderer: a block item is drawn as its block's cube, any other item as one flat quad.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import org.jetbrains.annotations.Nullable;

public class ItemRenderer {
    private final BlockRenderDispatcher blockRenderer;

    public ItemRenderer(BlockRenderDispatcher blockRenderer) {
        this.blockRenderer = blockRenderer;
    }

    /**
     * The entity and leftHand are dropped here, unlike Minecraft, which uses them to pick the
     * model and its left-hand transforms.
     */
    public void renderStatic(@Nullable LivingEntity entity, ItemStack stack, ItemDisplayContext displayContext,
                             boolean leftHand, PoseStack poseStack, MultiBufferSource buffers, @Nullable Level level,
                             int packedLight, int packedOverlay, int seed) {
        renderStatic(stack, displayContext, packedLight, packedOverlay, poseStack, buffers, level, seed);
    }

    /** Draws the item centred on the pose's origin, one unit across. */
    public void renderStatic(ItemStack stack, ItemDisplayContext displayContext, int packedLight, int packedOverlay,
                             PoseStack poseStack, MultiBufferSource buffers, @Nullable Level level, int seed) {
        if (stack.isEmpty()) {
            return;
        }
        poseStack.pushPose();
        poseStack.translate(-0.5F, -0.5F, -0.5F);
        // displayContext and seed are never read, unlike Minecraft, which draws the item's baked
        // model with that context's transforms.
        if (stack.getItem() instanceof BlockItem blockItem) {
            blockRenderer.renderSingleBlock(blockItem.getBlock().defaultBlockState(), poseStack, buffers, packedLight, packedOverlay);
        } else {
            PoseStack.Pose pose = poseStack.last();
            VertexConsumer consumer = buffers.getBuffer(RenderType.solid());
            float[][] corners = {{0, 1}, {0, 0}, {1, 0}, {1, 1}};
            for (float[] c : corners) {
                consumer.addVertex(pose, c[0], c[1], 0.5F).setColor(255, 255, 255, 255).setUv(c[0], 1 - c[1])
                        .setOverlay(packedOverlay).setLight(packedLight).setNormal(pose, 0, 0, 1);
            }
        }
        poseStack.popPose();
    }
}
