// Stand-in for Create's AllPartialModels: the moving parts drawn apart from their blocks. Parts used with
// partialFacing point NORTH and parts used with partialFacingVertical point UP before they are turned.
package com.simibubi.create;

import dev.engine_room.flywheel.lib.model.baked.PartialModel;

import net.minecraft.world.phys.AABB;

public final class AllPartialModels {
    /** One belt segment: a loop around the middle of the block, running along its facing. */
    public static final PartialModel BELT_MIDDLE = part("block/belt/middle", box(1, 5, 0, 15, 11, 16));
    public static final PartialModel SHAFT_HALF = part("block/shaft_half", box(6, 6, 0, 10, 10, 8));
    public static final PartialModel COGWHEEL_SHAFT = part("block/cogwheel_shaft", box(6, 0, 6, 10, 16, 10));
    public static final PartialModel SHAFTLESS_COGWHEEL = part("block/cogwheel_shaftless", box(2, 6, 2, 14, 10, 14));
    public static final PartialModel SHAFTLESS_LARGE_COGWHEEL = part("block/large_cogwheel_shaftless", box(-6, 6, -6, 22, 10, 22));
    public static final PartialModel MILLSTONE_COG = part("block/millstone/inner", box(2, 6, 2, 14, 10, 14));
    public static final PartialModel CRUSHING_WHEEL = part("block/crushing_wheel/block", box(-2, 0, -2, 18, 16, 18));
    public static final PartialModel MECHANICAL_PRESS_HEAD = part("block/mechanical_press/head", box(3, -4, 3, 13, 2, 13));
    public static final PartialModel MECHANICAL_MIXER_POLE = part("block/mechanical_mixer/pole", box(7, 2, 7, 9, 16, 9));
    public static final PartialModel MECHANICAL_MIXER_HEAD = part("block/mechanical_mixer/head", box(3, -2, 3, 13, 4, 13));

    private AllPartialModels() {
    }

    private static PartialModel part(String path, AABB... boxes) {
        return PartialModel.of(Create.asResource(path), boxes);
    }

    /** A box given in sixteenths of a block. */
    private static AABB box(double x0, double y0, double z0, double x1, double y1, double z1) {
        return new AABB(x0 / 16.0, y0 / 16.0, z0 / 16.0, x1 / 16.0, y1 / 16.0, z1 / 16.0);
    }
}
