package software.bernie.geckolib.animation.state;

import software.bernie.geckolib.cache.object.GeoBone;

/** Stand-in for GeckoLib's BoneSnapshot: a bone's rotation at one moment. */
public class BoneSnapshot {
    private final float rotX, rotY, rotZ;

    /**
     * Copies only the rotation; GeckoLib's also keeps position and scale.
     */
    public BoneSnapshot(GeoBone bone) {
        rotX = bone.getRotX();
        rotY = bone.getRotY();
        rotZ = bone.getRotZ();
    }

    public float getRotX() { return rotX; }

    public float getRotY() { return rotY; }

    public float getRotZ() { return rotZ; }
}
