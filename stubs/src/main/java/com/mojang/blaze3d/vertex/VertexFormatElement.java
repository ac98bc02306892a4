// Stand-in for Minecraft's VertexFormatElement: names one attribute of a vertex (position, colour, uv, light, normal...).
package com.mojang.blaze3d.vertex;

public record VertexFormatElement(int id, String name, int count) {
    public static final VertexFormatElement POSITION = new VertexFormatElement(0, "Position", 3);
    public static final VertexFormatElement COLOR = new VertexFormatElement(1, "Color", 4);
    public static final VertexFormatElement UV0 = new VertexFormatElement(2, "UV0", 2);
    public static final VertexFormatElement UV1 = new VertexFormatElement(3, "UV1", 2);
    public static final VertexFormatElement UV2 = new VertexFormatElement(4, "UV2", 2);
    public static final VertexFormatElement NORMAL = new VertexFormatElement(5, "Normal", 3);
}
