// Stand-in for Minecraft's BlockRenderDispatcher: every block with a MODEL shape is drawn as a unit cube through the pose.
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.ChunkRenderTypeSet;
import net.neoforged.neoforge.client.model.data.ModelData;

public class BlockRenderDispatcher {
    private static final BakedModel CUBE = (state, random, data) -> ChunkRenderTypeSet.of(RenderType.solid());
    private static final BakedModel NOTHING = (state, random, data) -> ChunkRenderTypeSet.none();

    /** Face corners (down, up, north, south, west, east), each with its outward normal. */
    private static final float[][][] FACES = {
            {{0, 0, 1}, {0, 0, 0}, {1, 0, 0}, {1, 0, 1}, {0, -1, 0}},
            {{0, 1, 0}, {0, 1, 1}, {1, 1, 1}, {1, 1, 0}, {0, 1, 0}},
            {{1, 1, 0}, {1, 0, 0}, {0, 0, 0}, {0, 1, 0}, {0, 0, -1}},
            {{0, 1, 1}, {0, 0, 1}, {1, 0, 1}, {1, 1, 1}, {0, 0, 1}},
            {{0, 1, 0}, {0, 0, 0}, {0, 0, 1}, {0, 1, 1}, {-1, 0, 0}},
            {{1, 1, 1}, {1, 0, 1}, {1, 0, 0}, {1, 1, 0}, {1, 0, 0}}};
    private static final float[][] UVS = {{0, 0}, {0, 1}, {1, 1}, {1, 0}};

    /** A cube for MODEL shapes; invisible and entity-drawn shapes have no static model. */
    public BakedModel getBlockModel(BlockState state) {
        return state.getRenderShape() == RenderShape.MODEL ? CUBE : NOTHING;
    }

    /** Draws the state's model at its place in a level, lit with the level's light there. */
    public void renderBatched(BlockState state, BlockPos pos, BlockGetter level, PoseStack poseStack,
                              VertexConsumer consumer, boolean checkSides, RandomSource random,
                              ModelData modelData, RenderType renderType) {
        if (getBlockModel(state).getRenderTypes(state, random, modelData).contains(renderType)) {
            renderUnitCube(poseStack.last(), consumer, LevelRenderer.getLightColor(level, pos), OverlayTexture.NO_OVERLAY);
        }
    }

    /** Draws the state's model on its own with the given light and overlay. */
    public void renderSingleBlock(BlockState state, PoseStack poseStack, MultiBufferSource buffers,
                                  int packedLight, int packedOverlay) {
        if (state.getRenderShape() != RenderShape.MODEL) {
            return;
        }
        BakedModel model = getBlockModel(state);
        for (RenderType type : model.getRenderTypes(state, RandomSource.create(42L), ModelData.EMPTY)) {
            renderUnitCube(poseStack.last(), buffers.getBuffer(type), packedLight, packedOverlay);
        }
    }

    private static void renderUnitCube(PoseStack.Pose pose, VertexConsumer consumer, int light, int overlay) {
        for (float[][] face : FACES) {
            float[] normal = face[4];
            for (int i = 0; i < 4; i++) {
                consumer.addVertex(pose, face[i][0], face[i][1], face[i][2])
                        .setColor(255, 255, 255, 255)
                        .setUv(UVS[i][0], UVS[i][1])
                        .setOverlay(overlay)
                        .setLight(light)
                        .setNormal(pose, normal[0], normal[1], normal[2]);
            }
        }
    }
}
