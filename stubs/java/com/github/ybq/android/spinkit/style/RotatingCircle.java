// Stand-in for SpinKit (com.github.ybq.android.spinkit), which is not served on Maven Central:
// only the members this app calls.
package com.github.ybq.android.spinkit.style;

import android.graphics.RectF;

import com.github.ybq.android.spinkit.sprite.ShapeSprite;

/** A disc that flips over its vertical axis, then over its horizontal axis. */
public class RotatingCircle extends ShapeSprite {
    public RotatingCircle() {
        super(true, 1200);
    }

    @Override
    protected float place(int i, float t, RectF out) {
        float turn = (float) Math.abs(Math.cos(2 * Math.PI * t));
        centre(out, 0.5f, 0.5f, t < 0.5f ? turn : 1f, t < 0.5f ? 1f : turn);
        return 1f;
    }
}
