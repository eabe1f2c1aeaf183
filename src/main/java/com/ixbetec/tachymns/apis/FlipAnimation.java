/*
 * Animates a card-style flip between two views. A Camera rotates about one chosen axis while
 * pushing out along another, and the rotation is centred on a fixed pivot. The framework calls
 * initialize first, which creates the Camera, and then calls applyTransformation on every frame
 * with the interpolated time. At the halfway frame the first view is hidden and the second shown,
 * so each view is visible only while it faces the viewer. swapViews sets up the same instance to
 * play the flip back the other way.
 */
package com.ixbetec.tachymns.apis;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class FlipAnimation extends Animation {
    private final float pivotX, pivotY;
    private Camera camera;
    private boolean forward = true;
    // Axis codes: 3 = Z, 2 = Y, anything else = X
    private int rotationAxis = 1;
    private int translationAxis = 3;
    private View fromView, toView;
    private boolean hasSwapped;

    public FlipAnimation(View fromView, View toView, int pivotX, int pivotY) {
        this.fromView = fromView;
        this.toView = toView;
        this.pivotX = pivotX;
        this.pivotY = pivotY;
        // Fill-after keeps the last frame's matrix applied once the 500 ms flip ends, instead of
        // snapping back to the start.
        this.setDuration(500);
        this.setFillAfter(true);
        setInterpolator(new AccelerateDecelerateInterpolator());
    }

    public void swapViews() {
        this.forward = false;
        View switcher = toView;
        toView = fromView;
        fromView = switcher;
    }

    public void setRotationAxis(int axis) {
        this.rotationAxis = axis;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        double angle = interpolatedTime * Math.PI;
        float rotationAngle = (float) (angle * 180 / Math.PI);
        // Past halfway, subtracting 180 makes the second half run from -90 to 0 degrees, so the
        // incoming view ends face-on rather than mirrored; for example, t=0.75 gives 135-180=-45.
        if (interpolatedTime >= 0.5f) {
            rotationAngle -= 180f;
            // The flag limits the visibility swap to the first frame at or past halfway.
            if (!hasSwapped) {
                fromView.setVisibility(View.GONE);
                toView.setVisibility(View.VISIBLE);
                hasSwapped = true;
            }
        }

        // Negating in the forward direction means a flip played after swapViews turns the opposite
        // way.
        if (forward) rotationAngle = -rotationAngle;

        final Matrix matrix = t.getMatrix();

        // save and restore stop each frame's translate and rotate from piling onto the camera
        // state left by the previous frame.
        camera.save();

        // The push is sin(angle)*150, which is zero at both ends and 150 at the halfway frame; for
        // example, it is about 106 at t=0.25.
        if (this.translationAxis == 3)
            camera.translate(0, 0, (float) (Math.sin(angle) * 150));
        else if (this.translationAxis == 2)
            camera.translate(0, (float) (Math.sin(angle) * 150), 0);
        else
            camera.translate((float) (Math.sin(angle) * 150), 0, 0);

        if (this.rotationAxis == 3)
            camera.rotateZ(rotationAngle);
        else if (this.rotationAxis == 2)
            camera.rotateY(rotationAngle);
        else
            camera.rotateX(rotationAngle);

        camera.getMatrix(matrix);
        camera.restore();

        // Moving the pivot to the origin before the camera matrix, and back after it, makes the
        // rotation turn about (pivotX, pivotY) rather than the view's top-left corner.
        matrix.preTranslate(-pivotX, -pivotY);
        matrix.postTranslate(pivotX, pivotY);
    }

    public void setTranslationAxis(int axis) {
        this.translationAxis = axis;
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        camera = new Camera();
    }
}
