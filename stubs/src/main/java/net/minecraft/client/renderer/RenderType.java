// Stand-in for Minecraft's RenderType: a named way of drawing vertices; equal names are the same type.
package net.minecraft.client.renderer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;

public final class RenderType {
    private static final Map<String, RenderType> TYPES = new ConcurrentHashMap<>();

    private final String name;

    private RenderType(String name) {
        this.name = name;
    }

    private static RenderType of(String name) {
        return TYPES.computeIfAbsent(name, RenderType::new);
    }

    public static RenderType solid() {
        return of("solid");
    }

    public static RenderType cutoutMipped() {
        return of("cutout_mipped");
    }

    public static RenderType cutout() {
        return of("cutout");
    }

    public static RenderType translucent() {
        return of("translucent");
    }

    public static RenderType lines() {
        return of("lines");
    }

    public static RenderType debugFilledBox() {
        return of("debug_filled_box");
    }

    public static RenderType entityTranslucent(ResourceLocation texture) {
        return of("entity_translucent[" + texture + "]");
    }

    @Override
    public String toString() {
        return "RenderType[" + name + "]";
    }
}
