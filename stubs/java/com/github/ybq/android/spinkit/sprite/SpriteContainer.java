// Stand-in for SpinKit (com.github.ybq.android.spinkit), which is not served on Maven Central:
// only the members this app calls.
package com.github.ybq.android.spinkit.sprite;

/** A sprite made of several shapes that move out of step. */
public abstract class SpriteContainer extends Sprite {
    protected SpriteContainer(int count, boolean round, long period) {
        super(count, round, period);
    }
}
