// Stand-in for Flywheel's PartialModel: a named model part (here: its boxes in block units) drawn apart from the block model.
package dev.engine_room.flywheel.lib.model.baked;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.AABB;

public final class PartialModel {
    private final ResourceLocation modelLocation;
    private final List<AABB> boxes;

    private PartialModel(ResourceLocation modelLocation, List<AABB> boxes) {
        this.modelLocation = modelLocation;
        this.boxes = boxes;
    }

    /** A part made of the given boxes, in block units (0..1 spans one block). */
    public static PartialModel of(ResourceLocation modelLocation, AABB... boxes) {
        return new PartialModel(modelLocation, List.of(boxes));
    }

    public List<AABB> boxes() {
        return boxes;
    }

    @Override
    public String toString() {
        return "PartialModel[" + modelLocation + "]";
    }
}
