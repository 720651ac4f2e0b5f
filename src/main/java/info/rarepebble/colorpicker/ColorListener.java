package info.rarepebble.colorpicker;

/**
 * Told by ColorModel when its colour changes.
 */
public interface ColorListener {
    void onColorChanged(ColorModel model);
}
