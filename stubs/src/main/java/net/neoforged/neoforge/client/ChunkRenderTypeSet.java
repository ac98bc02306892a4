// Stand-in for NeoForge's ChunkRenderTypeSet: the render types a block model draws into.
package net.neoforged.neoforge.client;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import net.minecraft.client.renderer.RenderType;

public final class ChunkRenderTypeSet implements Iterable<RenderType> {
    private static final ChunkRenderTypeSet NONE = new ChunkRenderTypeSet(Collections.emptyList());

    private final List<RenderType> types;

    private ChunkRenderTypeSet(List<RenderType> types) {
        this.types = types;
    }

    public static ChunkRenderTypeSet none() {
        return NONE;
    }

    public static ChunkRenderTypeSet of(RenderType... types) {
        // Keeps duplicates and argument order; NeoForge's set holds each chunk layer once, in
        // layer order.
        return new ChunkRenderTypeSet(List.copyOf(Arrays.asList(types)));
    }

    public boolean contains(RenderType type) {
        return types.contains(type);
    }

    @Override
    public Iterator<RenderType> iterator() {
        return types.iterator();
    }
}
