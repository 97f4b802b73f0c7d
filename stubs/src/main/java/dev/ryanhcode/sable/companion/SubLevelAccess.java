package dev.ryanhcode.sable.companion;

import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.companion.math.Pose3dc;

/** Stand-in for Sable's SubLevelAccess: a sub-level's pose and its box in world space. */
public interface SubLevelAccess {
    Pose3dc logicalPose();

    BoundingBox3dc boundingBox();
}
