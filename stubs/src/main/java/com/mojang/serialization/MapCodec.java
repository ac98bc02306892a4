// Stand-in for Mojang DataFixerUpper's MapCodec: only a typed marker here (no serialization is done through it).
package com.mojang.serialization;

import java.util.function.Supplier;

public abstract class MapCodec<A> {
    /** A codec that always gives the supplied value. */
    public static <A> MapCodec<A> unit(Supplier<A> value) {
        return new MapCodec<>() {
            @Override
            public String toString() { return "UnitMapCodec[" + value.get() + "]"; }
        };
    }
}
