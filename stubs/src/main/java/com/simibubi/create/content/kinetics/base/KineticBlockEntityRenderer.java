// Stand-in for Create's KineticBlockEntityRenderer: only the cache compartment its kinetic block models are kept under.
package com.simibubi.create.content.kinetics.base;

import net.createmod.catnip.render.SuperByteBufferCache;
import net.minecraft.world.level.block.state.BlockState;

public class KineticBlockEntityRenderer {
    public static final SuperByteBufferCache.Compartment<BlockState> KINETIC_BLOCK = new SuperByteBufferCache.Compartment<>("kinetic_block");

    protected KineticBlockEntityRenderer() {
    }
}
