package com.mojang.serialization;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for DataFixerUpper's MapCodec: turns a value into the fields of a map and back. */
public abstract class MapCodec<A> {
    public abstract void encode(A value, Map<String, Object> into);

    public abstract A decode(Map<String, ?> from);

    /** codec: this codec writing a map of its own. */
    public Codec<A> codec() {
        return new Codec<>() {
            @Override
            public Object encode(A value) {
                Map<String, Object> map = new HashMap<>();
                MapCodec.this.encode(value, map);
                return map;
            }

            @Override
            public A decode(Object data) {
                // A value that is not a map throws here, whereas DataFixerUpper's codec returns an
                // error DataResult.
                if (!(data instanceof Map<?, ?> map)) throw new IllegalArgumentException("Not a map: " + data);
                @SuppressWarnings("unchecked") Map<String, ?> fields = (Map<String, ?>) map;
                return MapCodec.this.decode(fields);
            }
        };
    }
}
