package net.minecraft;

/**
 * Stand-in for Minecraft's AnimalModel (intermediary class_4592): a model of head parts and body
 * parts; a child's head and body are drawn smaller and moved by the offsets given (in pixels).
 */
public abstract class class_4592<E extends class_1297> extends class_583<E> {
    /** headScaled */
    private final boolean field_20915;
    /** childHeadYOffset */
    private final float field_20916;
    /** childHeadZOffset */
    private final float field_20917;
    /** invertedChildHeadScale */
    private final float field_20918;
    /** invertedChildBodyScale */
    private final float field_20919;
    /** childBodyYOffset */
    private final float field_20920;

    protected class_4592(boolean headScaled, float childHeadYOffset, float childHeadZOffset,
                         float invertedChildHeadScale, float invertedChildBodyScale, float childBodyYOffset) {
        field_20915 = headScaled;
        field_20916 = childHeadYOffset;
        field_20917 = childHeadZOffset;
        field_20918 = invertedChildHeadScale;
        field_20919 = invertedChildBodyScale;
        field_20920 = childBodyYOffset;
    }

    /** getHeadParts */
    protected abstract Iterable<class_630> method_22946();

    /** getBodyParts */
    protected abstract Iterable<class_630> method_22948();

    /** render: the head parts, then the body parts. */
    @Override
    public void method_2828(class_4587 matrices, class_4588 vertices, int light, int overlay, int color) {
        matrices.method_22903();
        if (field_3448) {
            if (field_20915) {
                float scale = 1.5F / field_20918;
                matrices.method_22905(scale, scale, scale);
            }
            matrices.method_46416(0, field_20916 / 16F, field_20917 / 16F);
        }
        // The color argument is not passed to the parts here; the real model tints each part with
        // it.
        method_22946().forEach(part -> part.render(matrices, vertices, light, overlay));
        matrices.method_22909();
        matrices.method_22903();
        if (field_3448) {
            float scale = 1 / field_20919;
            matrices.method_22905(scale, scale, scale);
            matrices.method_46416(0, field_20920 / 16F, 0);
        }
        method_22948().forEach(part -> part.render(matrices, vertices, light, overlay));
        matrices.method_22909();
    }
}
