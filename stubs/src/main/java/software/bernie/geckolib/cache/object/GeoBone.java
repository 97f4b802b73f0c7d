package software.bernie.geckolib.cache.object;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.animation.state.BoneSnapshot;

/** Stand-in for GeckoLib's GeoBone: a named node of cubes and child bones, posed about a pivot in pixels. */
public class GeoBone {
    private final String name;
    @Nullable private final Boolean neverRender;
    private final List<GeoCube> cubes = new ArrayList<>();
    private final List<GeoBone> children = new ArrayList<>();
    /**
     * Rotations and hidden are never set here, so they stay zero and false; GeckoLib's bone has
     * setters for them and also keeps a position offset and scale.
     */
    private float pivotX, pivotY, pivotZ, rotX, rotY, rotZ;
    private boolean hidden;
    @Nullable private BoneSnapshot initialSnapshot;

    public GeoBone(@Nullable GeoBone parent, String name, @Nullable Boolean neverRender) {
        this.name = name;
        this.neverRender = neverRender;
        if (parent != null) parent.children.add(this);
    }

    public String getName() { return name; }

    @Nullable
    public Boolean shouldNeverRender() { return neverRender; }

    public List<GeoCube> getCubes() { return cubes; }

    public List<GeoBone> getChildBones() { return children; }

    public boolean isHidden() { return hidden; }

    public float getPivotX() { return pivotX; }

    public float getPivotY() { return pivotY; }

    public float getPivotZ() { return pivotZ; }

    public void setPivot(float x, float y, float z) {
        pivotX = x;
        pivotY = y;
        pivotZ = z;
    }

    public float getRotX() { return rotX; }

    public float getRotY() { return rotY; }

    public float getRotZ() { return rotZ; }

    /** Keeps the present rotation as the bone's initial one, once. */
    public void saveInitialSnapshot() {
        if (initialSnapshot == null) initialSnapshot = new BoneSnapshot(this);
    }

    @Nullable
    public BoneSnapshot getInitialSnapshot() { return initialSnapshot; }
}
