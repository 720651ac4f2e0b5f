package info.selvitia.android.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Text with a faded band that sweeps across it; TitanicAnimator moves the band.
 */
public class TitanicTextView extends TextView {
    private final Matrix matrix = new Matrix();
    private LinearGradient wave;
    private float waveOffset;

    public TitanicTextView(Context context) {
        super(context);
    }

    public TitanicTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Where the band is: 0 just left of the text, 1 just right of it. */
    public void setWaveOffset(float offset) {
        waveOffset = offset;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        if (width > 0) {
            int color = getCurrentTextColor();
            if (wave == null) {
                // the band: the text colour, fading to a quarter of its alpha in the middle
                int faded = (color & 0x00FFFFFF) | ((color >>> 26) << 24);
                wave = new LinearGradient(0, 0, width / 2f, 0, new int[]{color, faded, color}, null,
                        Shader.TileMode.CLAMP);
            }
            matrix.setTranslate(waveOffset * 1.5f * width - width / 2f, 0);
            wave.setLocalMatrix(matrix);
            getPaint().setShader(wave);
        }
        super.onDraw(canvas);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        wave = null;
    }
}
