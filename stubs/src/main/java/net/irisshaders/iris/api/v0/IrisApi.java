package net.irisshaders.iris.api.v0;

/** Stand-in for Iris's API (IrisApi): whether a shader pack is in use; the host switches it. */
public final class IrisApi {
    private static final IrisApi INSTANCE = new IrisApi();
    private volatile boolean shaderPackInUse;

    private IrisApi() {
    }

    public static IrisApi getInstance() {
        return INSTANCE;
    }

    public boolean isShaderPackInUse() {
        return shaderPackInUse;
    }

    /** Host: turns the shader pack on or off. */
    public void setShaderPackInUse(boolean inUse) {
        shaderPackInUse = inUse;
    }
}
