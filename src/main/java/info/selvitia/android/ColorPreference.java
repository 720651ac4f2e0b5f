package info.selvitia.android;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;

import info.rarepebble.colorpicker.ColorPickerView;

/**
 * A colour setting (an int preference, e.g. the main screen's bar and text colours), chosen in
 * a dialog with the colour picker; OK stores the picked colour.
 */
public class ColorPreference extends DialogPreference {
    private int color = Color.WHITE;
    private ColorPickerView picker;

    public ColorPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getColor(index, color);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        color = restorePersistedValue ? getPersistedInt(color) : (Integer) defaultValue;
    }

    @Override
    protected View onCreateDialogView() {
        picker = new ColorPickerView(getContext());
        picker.setColor(color);
        return picker;
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        if (positiveResult && callChangeListener(picker.getColor())) {
            color = picker.getColor();
            persistInt(color);
        }
    }
}
