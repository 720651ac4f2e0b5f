// Stand-in for FPSAnimator (com.daasuu.library), which is not served on Maven Central: only the
// members this app calls.
package com.daasuu.library.animator;

/** The position of a display object, set by a Composer once its end() is called. */
public class TweenAnimator {
    private volatile float x;
    private volatile float y;

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public static class Composer {
        private final TweenAnimator animator;
        private float x;
        private float y;

        public Composer(TweenAnimator animator) {
            this.animator = animator;
        }

        /** Moves the object to (x, y) in pixels, from end() on. */
        public Composer transform(float x, float y) {
            this.x = x;
            this.y = y;
            return this;
        }

        public void end() {
            animator.x = x;
            animator.y = y;
        }
    }
}
