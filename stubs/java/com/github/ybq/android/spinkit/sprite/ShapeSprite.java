// Stand-in for SpinKit (com.github.ybq.android.spinkit), which is not served on Maven Central:
// only the members this app calls.
package com.github.ybq.android.spinkit.sprite;

/** A sprite made of one shape. */
public abstract class ShapeSprite extends Sprite {
    protected ShapeSprite(boolean round, long period) {
        super(1, round, period);
    }
}
