package info.rarepebble.colorpicker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.view.MotionEvent;

/**
 * The square of the picker: hue from left (0) to right (360), saturation from top (1) to bottom
 * (0), at full brightness; a touch sets the model's hue and saturation.
 */
class HueSatView extends SquareView implements ColorListener {
    private static final int STEPS = 64;
    private final ColorModel model;
    private final Bitmap gradient;
    private final Paint borderPaint;
    private final Paint markerPaint;
    private final Path markerPath;
    private final Rect bounds = new Rect();
    private final Paint gradientPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

    HueSatView(Context context, ColorModel model) {
        super(context, null);
        this.model = model;
        model.addListener(this);
        borderPaint = PickerStyles.strokePaint(context);
        markerPaint = PickerStyles.strokePaint(context);
        markerPath = PickerStyles.circlePath(context);
        int[] pixels = new int[STEPS * STEPS];
        for (int y = 0; y < STEPS; y++) {
            for (int x = 0; x < STEPS; x++) {
                pixels[y * STEPS + x] = Color.HSVToColor(new float[]{360f * x / STEPS, 1 - (float) y / STEPS, 1});
            }
        }
        gradient = Bitmap.createBitmap(pixels, STEPS, STEPS, Bitmap.Config.ARGB_8888);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        bounds.set(0, 0, getWidth(), getHeight());
        canvas.drawBitmap(gradient, null, bounds, gradientPaint);
        canvas.drawRect(bounds, borderPaint);
        canvas.translate(model.getHue() / 360 * getWidth(), (1 - model.getSaturation()) * getHeight());
        canvas.drawPath(markerPath, markerPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_MOVE) {
            return super.onTouchEvent(event);
        }
        float x = Math.max(0, Math.min(1, event.getX() / getWidth()));
        float y = Math.max(0, Math.min(1, event.getY() / getHeight()));
        model.setHueSaturation(360 * x, 1 - y, this);
        invalidate();
        getParent().requestDisallowInterceptTouchEvent(true);
        return true;
    }

    @Override
    public void onColorChanged(ColorModel model) {
        invalidate();
    }
}
