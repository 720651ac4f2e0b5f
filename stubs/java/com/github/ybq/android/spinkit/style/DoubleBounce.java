// Stand-in for SpinKit (com.github.ybq.android.spinkit), which is not served on Maven Central:
// only the members this app calls.
package com.github.ybq.android.spinkit.style;

import android.graphics.RectF;

import com.github.ybq.android.spinkit.sprite.SpriteContainer;

/** Two concentric circles that grow and shrink half a period apart; the second is paler. */
public class DoubleBounce extends SpriteContainer {
    public DoubleBounce() {
        super(2, true, 2000);
    }

    @Override
    protected float place(int i, float t, RectF out) {
        float size = pulse(t, i * 0.5f);
        centre(out, 0.5f, 0.5f, size, size);
        return i == 0 ? 1f : 0.6f;
    }
}
