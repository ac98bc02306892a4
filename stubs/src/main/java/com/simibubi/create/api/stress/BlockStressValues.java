// Stand-in for Create's BlockStressValues: the stress impact (su per rpm) of consumer blocks; blocks not listed apply none.
package com.simibubi.create.api.stress;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.world.level.block.Block;

public final class BlockStressValues {
    /** Registered impacts, as addons register them. */
    public static final Map<Block, Double> IMPACTS = new HashMap<>();

    private BlockStressValues() {
    }

    public static double getImpact(Block block) {
        return IMPACTS.getOrDefault(block, 0.0);
    }
}
