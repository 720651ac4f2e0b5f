// Stand-in for SpinKit (com.github.ybq.android.spinkit), which is not served on Maven Central:
// only the members this app calls.
package com.github.ybq.android.spinkit.style;

import android.graphics.RectF;

import com.github.ybq.android.spinkit.sprite.SpriteContainer;

/** Five bars whose heights rise and fall as a wave from left to right. */
public class Wave extends SpriteContainer {
    public Wave() {
        super(5, false, 1200);
    }

    @Override
    protected float place(int i, float t, RectF out) {
        centre(out, 0.1f + i * 0.2f, 0.5f, 0.14f, 0.4f + 0.6f * pulse(t, i * 0.1f));
        return 1f;
    }
}
