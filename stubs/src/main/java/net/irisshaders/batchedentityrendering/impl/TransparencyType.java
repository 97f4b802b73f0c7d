package net.irisshaders.batchedentityrendering.impl;

/**
 * Stand-in for Iris's TransparencyType: how a render layer blends, which decides when the batched
 * entity buffers draw it (in this order: decals over what they lie on).
 */
public enum TransparencyType {
    OPAQUE,
    DECAL
}
