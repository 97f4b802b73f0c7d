package dev.ryanhcode.sable.companion;

import dev.ryanhcode.sable.companion.math.Pose3dc;

/** Stand-in for Sable's ClientSubLevelAccess: a sub-level as the client draws it. */
public interface ClientSubLevelAccess extends SubLevelAccess {
    Pose3dc renderPose(float partialTick);
}
