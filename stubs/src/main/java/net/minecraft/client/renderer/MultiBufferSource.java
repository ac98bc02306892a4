// Stand-in for Minecraft's MultiBufferSource: hands out the vertex consumer for each render type.
package net.minecraft.client.renderer;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.VertexConsumer;

public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType renderType);

    /** A source that keeps one recording BufferBuilder per render type (nothing reaches a screen). */
    class BufferSource implements MultiBufferSource {
        private final Map<RenderType, BufferBuilder> builders = new LinkedHashMap<>();

        @Override
        public VertexConsumer getBuffer(RenderType renderType) {
            return builders.computeIfAbsent(renderType, type -> new BufferBuilder());
        }

        /** The vertices recorded for one render type (empty if it was never asked for). */
        public List<BufferBuilder.Vertex> getVertices(RenderType renderType) {
            BufferBuilder builder = builders.get(renderType);
            return builder == null ? Collections.emptyList() : builder.getVertices();
        }
    }
}
