/*
 * Keeps one color as a hue-saturation-brightness triple plus a separate alpha, and notifies
 * registered listeners on each change. Every setter writes its parts, then calls back all
 * listeners except the source it was given, so the caller is not told of its own change.
 */
package info.rarepebble.colorpicker;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

public class ColorModel {

    /**
     * Filled by Color.colorToHSV: index 0 is hue in degrees, 1 is saturation and 2 is brightness,
     * both of those from 0 to 1.
     */
    private final float[] hsv = new float[]{0,0,0};
    private final List<ColorListener> listeners = new ArrayList<ColorListener>();

    /**
     * Uses the current hue and saturation with a trial brightness and leaves the model unchanged;
     * for pure red at brightness 1 it returns 0.2126.
     */
    public float luminanceOf(float brightness) {
        float hue = hsv[0];
        float saturation = hsv[1];

        final int color = Color.HSVToColor(new float[]{hue, saturation, brightness});

        // Rec. 709 luma weights:
        return (0.2126f * Color.red(color) + 0.7152f * Color.green(color) + 0.0722f * Color.blue(color)) / 255f;
    }
    
    private void notifyListeners(ColorListener source) {
        for (ColorListener listener : listeners) {
            // Compared by reference; a null source lets every listener through.
            if (listener != source) {
                listener.onColorChanged(this);
            }
        }
    }

    private int alpha;
    
    ColorModel(int initialColor){
    	Color.colorToHSV(initialColor, hsv);
    	alpha = Color.alpha(initialColor);
    }

	public int getAlpha() {
		return alpha;
	}

    public void setHueSaturation(float hue, float saturation, ColorListener source) {
        hsv[0] = hue;
        hsv[1] = saturation;
        notifyListeners(source);
    }

    public void setBrightness(float brightness, ColorListener source) {
        hsv[2] = brightness;
        notifyListeners(source);
    }

    public void setAlpha(int alpha, ColorListener source) {
    	this.alpha = alpha;
        notifyListeners(source);
    }

    public void addListener(ColorListener listener) {
        listeners.add(listener);
    }

    /**
     * dest needs at least three slots; copying keeps callers from changing the model without a
     * notification.
     */
    public void copyHsv(float[] dest) {
        dest[0] = hsv[0];
        dest[1] = hsv[1];
        dest[2] = hsv[2];
    }
    
    public int getColor() {
    	return Color.HSVToColor(alpha, hsv);
    }
    
    public void setColor(int newColor, ColorListener source) {
    	Color.colorToHSV(newColor, hsv);
    	alpha = Color.alpha(newColor);
    	notifyListeners(source);
    }

	public float getHue() {
		return hsv[0];
	}

	public float getLuminance() {
		return luminanceOf(hsv[2]);
	}

	public float getSaturation() {
		return hsv[1];
	}

	public float getBrightness() {
		return hsv[2];
	}

}
