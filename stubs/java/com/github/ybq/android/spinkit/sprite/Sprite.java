// Stand-in for SpinKit (com.github.ybq.android.spinkit), which is not served on Maven Central:
// only the members this app calls.
package com.github.ybq.android.spinkit.sprite;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/**
 * An animated spinner drawable: count shapes (circles or squares) inside the largest square that
 * fits the bounds. Each style only places its shapes for a phase t in [0, 1) of one period.
 */
public abstract class Sprite extends Drawable implements Animatable {
    private static final long FRAME_MS = 16;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF shape = new RectF();
    private final int count;
    private final boolean round;
    private final long period;
    private int color = 0xFFFFFFFF;
    private int alpha = 255;
    private long startTime;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            invalidateSelf();
            if (running)
                handler.postDelayed(this, FRAME_MS);
        }
    };

    Sprite(int count, boolean round, long period) {
        this.count = count;
        this.round = round;
        this.period = period;
    }

    /**
     * Places shape i at phase t: out is set in a unit square (0..1 on both axes) and the result is
     * the shape's opacity (0..1).
     */
    protected abstract float place(int i, float t, RectF out);

    public void setColor(int color) {
        this.color = color;
        invalidateSelf();
    }

    @Override
    public void start() {
        if (running)
            return;
        running = true;
        startTime = SystemClock.uptimeMillis();
        handler.post(tick);
    }

    @Override
    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
        invalidateSelf();
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        float side = Math.min(b.width(), b.height());
        float left = b.exactCenterX() - side / 2, top = b.exactCenterY() - side / 2;
        float t = running ? (SystemClock.uptimeMillis() - startTime) % period / (float) period : 0;
        for (int i = 0; i < count; i++) {
            float opacity = place(i, t, shape);
            shape.set(left + shape.left * side, top + shape.top * side,
                    left + shape.right * side, top + shape.bottom * side);
            paint.setColor(color);
            paint.setAlpha((int) (Color.alpha(color) * opacity * alpha / 255));
            if (round)
                canvas.drawOval(shape, paint);
            else
                canvas.drawRect(shape, paint);
        }
    }

    /** Sets out to a width by height box centred on (cx, cy), in unit coordinates. */
    protected static void centre(RectF out, float cx, float cy, float width, float height) {
        out.set(cx - width / 2, cy - height / 2, cx + width / 2, cy + height / 2);
    }

    /** 0 at phase delay, 1 half a period later, back to 0 after a whole period. */
    protected static float pulse(float t, float delay) {
        return (float) (1 - Math.cos(2 * Math.PI * (t - delay))) / 2;
    }

    @Override
    public void setAlpha(int alpha) {
        this.alpha = alpha;
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
