/*
 * Base for a one-value slider whose position runs from 0 to 1 and whose track picture comes from a
 * subclass. Orientation follows shape: a slider wider than tall runs left to right, otherwise
 * bottom to top. onSizeChanged records the size and rebuilds the border and gradient. Touches set
 * the position, recolor the marker with colorAt, report through onPositionChanged and redraw.
 */
package info.rarepebble.colorpicker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public abstract class SliderView extends View {
    private int width;
    private int height;
    private float position;
    private Bitmap gradient;
    private final Rect bounds = new Rect();

    private final Paint checkerPaint;
    private final Paint borderPaint;
    private final Paint markerPaint;
    private final Path markerPath;
    private final Path borderPath;
    
    public SliderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        checkerPaint = PickerStyles.checkerPaint(context);
        borderPaint = PickerStyles.strokePaint(context);
        markerPaint = PickerStyles.strokePaint(context);
        markerPath = PickerStyles.circlePath(context);
        borderPath = new Path();
    }

    /**
     * Maps a touch to 0..1 along the long axis and clamps it; a 200 by 40 slider touched at x 50
     * gives 0.25, and a tall one touched at its top gives 1.
     */
    private float positionFromTouch(float x, float y) {
    	
        float position = isWide() ?
                x / width : 1 - y / height;
        return Math.max(0, Math.min(1, position));
    }

	private boolean isWide() {
		return width > height;
	}

    private void updateMarkerColor() {
        markerPaint.setColor((colorAt(position)));
    }

    protected abstract int colorAt(float position);

    protected abstract Bitmap createGradient(int width, int height);

    /**
     * Skipped until both sides are positive, so createGradient is not asked for a zero size from
     * here; it also recolors the marker against the new gradient.
     */
    protected void rebuildGradient() {
        if (width > 0 && height > 0) {
            gradient = createGradient(width, height);
            updateMarkerColor();
        }
    }

    protected abstract void onPositionChanged(float position);

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Checker first so a translucent gradient shows it, then the gradient, then the border on
        // top.
        canvas.drawPath(borderPath, checkerPaint);
        canvas.drawBitmap(gradient, null, bounds, null);
        canvas.drawPath(borderPath, borderPaint);

        // The layer and the restore confine the translate to the marker.
        canvas.saveLayer(0f, 0f, getWidth(), getHeight(), null, Canvas.ALL_SAVE_FLAG);
        float x,y;
        if (isWide()) {
        	x = width * position;
        	y = height / 2;
        } else {
        	x = width / 2;
        	y = height * (1-position);
        }
        canvas.translate(x, y);
        canvas.drawPath(markerPath, markerPaint);
        canvas.restore();
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
    	this.width = width;
        this.height = height;

        bounds.set(0, 0, width, height);
        // Insetting by half the stroke keeps the whole border line inside the view.
        final float stroke = borderPaint.getStrokeWidth() / 2;
        borderPath.reset();
        borderPath.addRect(new RectF(stroke, stroke, width - stroke, height - stroke), Path.Direction.CW);

        rebuildGradient();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only down and move set the position; up, cancel and the rest go to the default handling.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                position = positionFromTouch(event.getX(), event.getY());
                updateMarkerColor();
                onPositionChanged(position);
                invalidate();

			// Following code would prevent containing ScrollView from
                // taking over:
                this.getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    /**
     * Sets the position without calling onPositionChanged or invalidate, so it does not echo back
     * to the caller or redraw by itself.
     */
    protected void setPos(float position) {
        this.position = position;
        updateMarkerColor();
    }
}
