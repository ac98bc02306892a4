// Stand-in for Minecraft's BufferBuilder: a VertexConsumer that records each vertex's position, colour and light (nothing is drawn).
package com.mojang.blaze3d.vertex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BufferBuilder implements VertexConsumer {
    private final List<Vertex> vertices = new ArrayList<>();

    private Vertex current() {
        if (vertices.isEmpty()) {
            throw new IllegalStateException("Vertex attribute set before addVertex");
        }
        return vertices.get(vertices.size() - 1);
    }

    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
        vertices.add(new Vertex(x, y, z));
        return this;
    }

    @Override
    public VertexConsumer setColor(int r, int g, int b, int a) {
        Vertex v = current();
        v.r = r;
        v.g = g;
        v.b = b;
        v.a = a;
        return this;
    }

    @Override
    public VertexConsumer setUv(float u, float v) {
        return this;
    }

    @Override
    public VertexConsumer setUv1(int u, int v) {
        return this;
    }

    @Override
    public VertexConsumer setUv2(int u, int v) {
        Vertex vertex = current();
        vertex.lightU = u;
        vertex.lightV = v;
        return this;
    }

    @Override
    public VertexConsumer setNormal(float x, float y, float z) {
        return this;
    }

    /** Every vertex received so far, in order. */
    public List<Vertex> getVertices() {
        return Collections.unmodifiableList(vertices);
    }

    /** One recorded vertex; colour defaults to opaque white and light to 0 until set. */
    public static final class Vertex {
        public final float x;
        public final float y;
        public final float z;
        public int r = 255;
        public int g = 255;
        public int b = 255;
        public int a = 255;
        public int lightU;
        public int lightV;

        Vertex(float x, float y, float z) {
            this.x = x;
            this.y = y;
            this.z = z;
        }

        /** Light packed as the game packs it (block in the low, sky in the high 16 bits). */
        public int packedLight() {
            return lightU | (lightV << 16);
        }

        @Override
        public String toString() {
            return "Vertex[" + x + ", " + y + ", " + z + " rgba=" + r + "," + g + "," + b + "," + a
                    + " light=0x" + Integer.toHexString(packedLight()) + "]";
        }
    }
}
