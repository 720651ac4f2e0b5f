package info.rarepebble.colorpicker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

/** The brightness slider of the picker, from black to the model's hue and saturation. */
class ValueView extends SliderView implements ColorListener {
    private final ColorModel model;

    ValueView(Context context, ColorModel model) {
        super(context, null);
        this.model = model;
        model.addListener(this);
    }

    @Override
    protected int colorAt(float position) {
        float[] hsv = new float[3];
        model.copyHsv(hsv);
        hsv[2] = position;
        return Color.HSVToColor(hsv);
    }

    @Override
    protected Bitmap createGradient(int width, int height) {
        // SliderView reads a wide slider from left (0) to right (1), a tall one from bottom to top
        boolean wide = width > height;
        int steps = 64;
        int[] pixels = new int[steps];
        for (int i = 0; i < steps; i++) {
            float position = (float) i / (steps - 1);
            pixels[i] = colorAt(wide ? position : 1 - position);
        }
        return Bitmap.createBitmap(pixels, wide ? steps : 1, wide ? 1 : steps, Bitmap.Config.ARGB_8888);
    }

    @Override
    protected void onPositionChanged(float position) {
        model.setBrightness(position, this);
    }

    @Override
    public void onColorChanged(ColorModel model) {
        setPos(model.getBrightness());
        rebuildGradient();
        invalidate();
    }
}
