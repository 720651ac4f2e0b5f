// Stand-in for SpinKit (com.github.ybq.android.spinkit), which is not served on Maven Central:
// only the members this app calls.
package com.github.ybq.android.spinkit.style;

import android.graphics.RectF;

import com.github.ybq.android.spinkit.sprite.SpriteContainer;

/** Three dots in a row that swell one after the other. */
public class ThreeBounce extends SpriteContainer {
    public ThreeBounce() {
        super(3, true, 1400);
    }

    @Override
    protected float place(int i, float t, RectF out) {
        float size = 0.3f * pulse(t, i * 0.16f);
        centre(out, 0.17f + i * 0.33f, 0.5f, size, size);
        return 1f;
    }
}
