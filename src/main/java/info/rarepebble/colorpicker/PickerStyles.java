/*
 * Builds the paints and the marker path shared by the picker views, with sizes given in
 * density-independent pixels and turned into device pixels.
 */
package info.rarepebble.colorpicker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.util.TypedValue;

import info.selvitia.R;

class PickerStyles {
    /**
     * Scales by the display's density, so 1.5 dp becomes 3 px at density 2.
     */
    static public float dpToPx(Context context, float dp) {
        return TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                dp,
                context.getResources().getDisplayMetrics());
    }

    /**
     * Fills with the checker bitmap tiled in both directions, which shows through wherever a drawn
     * color is partly transparent.
     */
    static public Paint checkerPaint(Context context) {
        final Paint paint = new Paint();
        final Bitmap checkerBg = BitmapFactory.decodeResource(context.getResources(), R.drawable.checker_background);
        final Shader shader = new BitmapShader(checkerBg, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        paint.setShader(shader);
        paint.setStrokeWidth(dpToPx(context, 1.5f));
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        return paint;
    }

    static public Paint strokePaint(Context context) {
        final Paint paint = new Paint();
        paint.setColor(0xff808080);
        paint.setStrokeWidth(dpToPx(context, 1.5f));
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);
        return paint;
    }

    /**
     * Centered on the origin, so callers translate the canvas to where the marker belongs.
     */
    static public Path circlePath(Context context) {
        final Path path = new Path();
        path.addCircle(0, 0, dpToPx(context,7), Path.Direction.CW);
        return path;
    }
}
