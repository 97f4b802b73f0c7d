package net.irisshaders.batchedentityrendering.impl;

/** Stand-in for Iris's BlendingStateHolder: a render layer's transparency type (Iris gives every layer one). */
public interface BlendingStateHolder {
    TransparencyType getTransparencyType();

    void setTransparencyType(TransparencyType type);
}
