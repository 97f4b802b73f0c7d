package com.mojang.serialization;

import com.mojang.datafixers.util.Unit;
import java.util.Map;

/** Stand-in for DataFixerUpper's Codec: turns a value into plain data (maps, lists, strings, numbers) and back. */
public interface Codec<A> {
    /** A map codec with no fields: writes nothing and reads Unit from any map. */
    MapCodec<Unit> EMPTY = new MapCodec<>() {
        @Override
        public void encode(Unit value, Map<String, Object> into) {
        }

        @Override
        public Unit decode(Map<String, ?> from) {
            return Unit.INSTANCE;
        }
    };

    /**
     * Works on plain objects, without the DynamicOps or DataResult that DataFixerUpper's Codec
     * uses.
     */
    Object encode(A value);

    A decode(Object data);
}
