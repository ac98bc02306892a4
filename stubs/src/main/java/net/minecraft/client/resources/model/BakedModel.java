// Stand-in for Minecraft's BakedModel (with NeoForge's model-data and render-type extension methods).
package net.minecraft.client.resources.model;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.ChunkRenderTypeSet;
import net.neoforged.neoforge.client.model.data.ModelData;

public interface BakedModel {
    /** The render types this model draws the state into. */
    ChunkRenderTypeSet getRenderTypes(BlockState state, RandomSource random, ModelData data);

    default ModelData getModelData(BlockGetter level, BlockPos pos, BlockState state, ModelData modelData) {
        return modelData;
    }
}
