package lorvalin.hemodynamics.client.body;

import org.joml.Matrix4f;

/** A GeckoLib renderer that exposes the body frame of the entity it is drawing. {@link BloodGeoLayer}
 *  relates its own pose to this frame; a renderer without it is simply not painted. */
public interface BloodGeoFrame {

    /**
     * Callers copy this before inverting it.
     */
    Matrix4f hemodynamics$bloodEntityFrame();

}
