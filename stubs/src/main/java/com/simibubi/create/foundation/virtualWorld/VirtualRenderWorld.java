// Stand-in for Create's VirtualRenderWorld: a small client-only level, placed at an offset in a real level, that renderers draw from.
package com.simibubi.create.foundation.virtualWorld;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.data.ModelData;

public class VirtualRenderWorld extends Level {
    protected final Level level;
    protected final int minBuildHeight;
    protected final int height;
    protected final Vec3i biomeOffset;
    protected final Runnable onBlockUpdated;
    /** Packed light every position reports while set, or -1. */
    private int externalLight = -1;

    public VirtualRenderWorld(Level level, int minBuildHeight, int height, Vec3i biomeOffset, Runnable onBlockUpdated) {
        super(true, level.registryAccess());
        this.level = level;
        this.minBuildHeight = minBuildHeight;
        this.height = height;
        this.biomeOffset = biomeOffset;
        this.onBlockUpdated = onBlockUpdated;
    }

    /** Flywheel's instanced visuals; false makes renderers take their BlockEntityRenderer path. */
    public boolean supportsVisualization() {
        return true;
    }

    @Override
    public int getMinBuildHeight() {
        return minBuildHeight;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public long getGameTime() {
        return level.getGameTime();
    }

    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        boolean changed = super.setBlock(pos, state, flags);
        if (changed) {
            onBlockUpdated.run();
        }
        return changed;
    }

    /** Removes every block and block entity. */
    public void clear() {
        for (BlockPos pos : new java.util.ArrayList<>(blockEntities.keySet())) {
            removeBlockEntity(pos);
        }
        blockStates.clear();
        blockEntities.clear();
    }

    /** Lighting is not computed in the stand-in: light comes from the real level or the external light. */
    public void runLightEngine() {
    }

    public void setExternalLight(int packedLight) {
        this.externalLight = packedLight;
    }

    public void resetExternalLight() {
        this.externalLight = -1;
    }

    /** The external light while set; otherwise the real level's light at the matching real position. */
    @Override
    public int getBrightness(LightLayer layer, BlockPos pos) {
        if (externalLight >= 0) {
            return layer == LightLayer.SKY ? (externalLight >>> 20) & 0xF : (externalLight & 0xFFFF) >> 4;
        }
        return level.getBrightness(layer, pos.offset(biomeOffset));
    }

    public ModelData getModelData(BlockPos pos) {
        return ModelData.EMPTY;
    }
}
