// Stand-in for FPSAnimator (com.daasuu.library), which is not served on Maven Central: only the
// members this app calls.
package com.daasuu.library;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.TextureView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A transparent TextureView that, between tickStart() and tickStop(), redraws its children about
 * 30 times a second on a thread of its own. tickStop() leaves the view cleared.
 */
public class FPSTextureView extends TextureView {
    private static final long TICK_MS = 33;
    private final List<DisplayBase> children = new CopyOnWriteArrayList<DisplayBase>();
    private volatile Thread ticker;

    public FPSTextureView(Context context) {
        this(context, null);
    }

    public FPSTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOpaque(false);
    }

    public void addChild(DisplayBase child) {
        children.add(child);
    }

    public synchronized void tickStart() {
        if (ticker != null)
            return;
        ticker = new Thread("FPSTextureView") {
            @Override
            public void run() {
                while (ticker == this) {
                    drawFrame(true);
                    try {
                        Thread.sleep(TICK_MS);
                    } catch (InterruptedException e) {
                        break;
                    }
                }
                drawFrame(false);
            }
        };
        ticker.start();
    }

    public synchronized void tickStop() {
        Thread running = ticker;
        ticker = null;
        if (running != null)
            running.interrupt();
    }

    private void drawFrame(boolean withChildren) {
        if (!isAvailable())
            return;
        Canvas canvas = lockCanvas();
        if (canvas == null)
            return;
        try {
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            if (withChildren)
                for (DisplayBase child : children)
                    child.draw(canvas);
        } finally {
            unlockCanvasAndPost(canvas);
        }
    }
}
