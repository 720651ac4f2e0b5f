// Stand-in for FPSAnimator (com.daasuu.library), which is not served on Maven Central: only the
// members this app calls.
package com.daasuu.library.drawer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * Draws one frame of a sprite sheet (frames laid out frameNumPerLine to a row) per tick, moving
 * to the next frame every frequency ticks; after the last frame it starts over when spriteLoop
 * is set and otherwise stays on the last one.
 */
public class SpriteSheetDrawer {
    private final Bitmap sheet;
    private final float frameWidth;
    private final float frameHeight;
    private final int frameNum;
    private final int frameNumPerLine;
    private final Rect source = new Rect();
    private final RectF target = new RectF();
    private boolean loop;
    private int frequency = 1;
    private int ticks;
    private int frame;

    public SpriteSheetDrawer(Bitmap sheet, float frameWidth, float frameHeight, int frameNum, int frameNumPerLine) {
        this.sheet = sheet;
        this.frameWidth = frameWidth;
        this.frameHeight = frameHeight;
        this.frameNum = frameNum;
        this.frameNumPerLine = frameNumPerLine;
    }

    public void spriteLoop(boolean loop) {
        this.loop = loop;
    }

    public void frequency(int frequency) {
        this.frequency = Math.max(1, frequency);
    }

    public void draw(Canvas canvas, float x, float y) {
        int left = (int) (frame % frameNumPerLine * frameWidth);
        int top = (int) (frame / frameNumPerLine * frameHeight);
        source.set(left, top, (int) (left + frameWidth), (int) (top + frameHeight));
        target.set(x, y, x + frameWidth, y + frameHeight);
        canvas.drawBitmap(sheet, source, target, null);
        if (++ticks % frequency == 0)
            frame = frame + 1 < frameNum ? frame + 1 : loop ? 0 : frame;
    }
}
