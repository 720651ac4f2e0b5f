// Stand-in for FPSAnimator (com.daasuu.library), which is not served on Maven Central: only the
// members this app calls.
package com.daasuu.library;

import android.graphics.Canvas;

/** Something an FPSTextureView draws on each tick. */
public abstract class DisplayBase {
    abstract void draw(Canvas canvas);
}
