/*
 * Runs an endless linear animation of a TitanicTextView's band, sweeping it from left to right
 * every two seconds and then starting again from the left.
 */
package info.selvitia.android.utils;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.view.animation.LinearInterpolator;

/**
 * Sweeps a TitanicTextView's band across its text, over and over.
 */
public class TitanicAnimator {

    public void start(TitanicTextView textView) {
        // Android's animator uses the property name to call setWaveOffset on each frame, and each
        // call redraws the view.
        ObjectAnimator animator = ObjectAnimator.ofFloat(textView, "waveOffset", 0f, 1f);
        animator.setDuration(2000);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new LinearInterpolator());
        animator.start();
    }
}
