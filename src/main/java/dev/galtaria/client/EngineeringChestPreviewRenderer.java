/*
 * Draws a translucent ghost of a block's block entity for a given block state. It builds a virtual
 * world that wraps the current client level, places the state at a fixed cell in it, creates the
 * block entity there, and draws that entity through the normal block-entity renderer with vertex
 * alpha capped. Static fields cache the virtual world per client level and the entity per block
 * state. render calls ensurePreviewWorld before ensurePreviewEntity because the second writes into
 * the world the first creates. A render failure is logged only once until the level changes.
 */
package dev.galtaria.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormatElement;
import com.simibubi.create.foundation.virtualWorld.VirtualRenderWorld;

import dev.galtaria.GaltaRia;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.pipeline.VertexConsumerWrapper;

final class EngineeringChestPreviewRenderer {
    /**
     * Upper limit on vertex alpha, out of 255; more opaque vertices are clamped down to it and
     * fainter ones keep their own alpha.
     */
    private static final int PREVIEW_ALPHA = 105;
    /**
     * The one cell of the virtual world that holds the previewed block and its entity; the same
     * position is also passed to the virtual world's constructor.
     */
    private static final BlockPos PREVIEW_POS = new BlockPos(8, 8, 8);

    private static Level sourceLevel;
    private static PreviewWorld previewLevel;
    private static BlockState cachedState;
    private static BlockEntity previewEntity;
    /**
     * Keeps a failing renderer from flooding the log every frame; it is cleared whenever a new
     * preview world is built.
     */
    private static boolean loggedRenderFailure;

    private EngineeringChestPreviewRenderer() {
    }

    static void render(BlockState state, PoseStack poseStack, MultiBufferSource buffers, int packedLight, int packedOverlay) {
        Minecraft minecraft = Minecraft.getInstance();
        Level realLevel = minecraft.level;
        // Only blocks that can create a block entity can be previewed, and with no client level
        // there is nothing for the virtual world to wrap.
        if (realLevel == null || !(state.getBlock() instanceof EntityBlock entityBlock)) {
            return;
        }

        ensurePreviewWorld(realLevel);
        ensurePreviewEntity(state, entityBlock);
        if (previewEntity == null) {
            return;
        }

        BlockEntityRenderer renderer = minecraft.getBlockEntityRenderDispatcher().getRenderer(previewEntity);
        if (renderer == null) {
            return;
        }

        // Whatever render type the entity renderer asks for, it gets the translucent entity type
        // on the chest sheet, so every quad blends, and each vertex passes through
        // AlphaVertexConsumer.
        MultiBufferSource ghostBuffers = requestedRenderType -> new AlphaVertexConsumer(
                buffers.getBuffer(RenderType.entityTranslucent(Sheets.CHEST_SHEET))
        );
        try {
            renderer.render(previewEntity, 0.0F, poseStack, ghostBuffers, packedLight, packedOverlay);
        } catch (Throwable throwable) {
            if (!loggedRenderFailure) {
                loggedRenderFailure = true;
                GaltaRia.LOGGER.warn("Engineering chest ghost renderer failed", throwable);
            }
        }
    }

    private static void ensurePreviewWorld(Level realLevel) {
        // The comparison is by identity, so a new client level object causes a rebuild and the
        // virtual world never wraps a stale level.
        if (previewLevel != null && sourceLevel == realLevel) {
            return;
        }

        sourceLevel = realLevel;
        previewLevel = new PreviewWorld(realLevel);
        cachedState = null;
        previewEntity = null;
        loggedRenderFailure = false;
    }

    private static void ensurePreviewEntity(BlockState state, EntityBlock entityBlock) {
        // Equal states reuse the cached entity. If the last creation returned null, previewEntity
        // stays null and this setup runs again on every call.
        if (previewEntity != null && state.equals(cachedState)) {
            return;
        }

        previewLevel.clear();
        cachedState = state;
        // Cleared before creation so that a null from newBlockEntity leaves no old entity paired
        // with the new cachedState.
        previewEntity = null;
        previewLevel.setBlock(PREVIEW_POS, state, Block.UPDATE_CLIENTS);
        BlockEntity created = entityBlock.newBlockEntity(PREVIEW_POS, state);
        if (created == null) {
            return;
        }

        // The level is set before insertion so the entity reads its surroundings from the virtual
        // world, not the real one.
        created.setLevel(previewLevel);
        previewLevel.setBlockEntity(created);
        previewEntity = created;
        try {
            previewLevel.runLightEngine();
        } catch (Throwable ignored) {
            // Lighting is optional for the ghost preview.
        }
    }

    private static final class PreviewWorld extends VirtualRenderWorld {
        private PreviewWorld(Level level) {
            super(level, 0, 16, PREVIEW_POS, () -> {
            });
        }

        public boolean supportsVisualization() {
            return false;
        }
    }

    /**
     * Passes every vertex attribute unchanged to the wrapped consumer except alpha, and returns
     * itself so chained calls stay inside the wrapper.
     */
    private static final class AlphaVertexConsumer extends VertexConsumerWrapper {
        private AlphaVertexConsumer(VertexConsumer parent) {
            super(parent);
        }

        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            parent.addVertex(x, y, z);
            return this;
        }

        @Override
        public VertexConsumer setColor(int r, int g, int b, int a) {
            // Example: a=255 becomes 105, while a=60 stays 60.
            parent.setColor(r, g, b, Math.min(a, PREVIEW_ALPHA));
            return this;
        }

        @Override
        public VertexConsumer setUv(float u, float v) {
            parent.setUv(u, v);
            return this;
        }

        @Override
        public VertexConsumer setUv1(int u, int v) {
            parent.setUv1(u, v);
            return this;
        }

        @Override
        public VertexConsumer setUv2(int u, int v) {
            parent.setUv2(u, v);
            return this;
        }

        @Override
        public VertexConsumer setNormal(float x, float y, float z) {
            parent.setNormal(x, y, z);
            return this;
        }

        @Override
        public VertexConsumer misc(VertexFormatElement element, int... values) {
            parent.misc(element, values);
            return this;
        }
    }
}
