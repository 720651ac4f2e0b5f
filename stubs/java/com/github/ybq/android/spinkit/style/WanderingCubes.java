// Stand-in for SpinKit (com.github.ybq.android.spinkit), which is not served on Maven Central:
// only the members this app calls.
package com.github.ybq.android.spinkit.style;

import android.graphics.RectF;

import com.github.ybq.android.spinkit.sprite.SpriteContainer;

/** Two small squares that chase each other round the corners of the box. */
public class WanderingCubes extends SpriteContainer {
    private static final float[] X = {0.125f, 0.875f, 0.875f, 0.125f, 0.125f};
    private static final float[] Y = {0.125f, 0.125f, 0.875f, 0.875f, 0.125f};

    public WanderingCubes() {
        super(2, false, 1800);
    }

    @Override
    protected float place(int i, float t, RectF out) {
        float along = (t + i * 0.5f) % 1f * 4;
        int side = (int) along;
        float f = along - side;
        centre(out, X[side] + (X[side + 1] - X[side]) * f, Y[side] + (Y[side + 1] - Y[side]) * f, 0.25f, 0.25f);
        return 1f;
    }
}
