// Stand-in for FPSAnimator (com.daasuu.library), which is not served on Maven Central: only the
// members this app calls.
package com.daasuu.library;

import android.graphics.Canvas;

import com.daasuu.library.animator.TweenAnimator;
import com.daasuu.library.drawer.SpriteSheetDrawer;

/** One drawer placed on the canvas by its tween: with(drawer).tween().transform(x, y) ... end(). */
public class DisplayObject extends DisplayBase {
    private final TweenAnimator animator = new TweenAnimator();
    private SpriteSheetDrawer drawer;

    public DisplayComposer with(SpriteSheetDrawer drawer) {
        this.drawer = drawer;
        return new DisplayComposer();
    }

    public class DisplayComposer {
        public TweenAnimator.Composer tween() {
            return new TweenAnimator.Composer(animator);
        }
    }

    @Override
    void draw(Canvas canvas) {
        if (drawer != null)
            drawer.draw(canvas, animator.getX(), animator.getY());
    }
}
