package info.rarepebble.colorpicker;

import android.content.Context;
import android.widget.LinearLayout;

/**
 * The colour picker: a hue and saturation square above a brightness slider, both over one
 * ColorModel. The app shows it in its settings (info.selvitia.android.ColorPreference).
 */
public class ColorPickerView extends LinearLayout {
    private final ColorModel model = new ColorModel(0xFFFFFFFF);

    public ColorPickerView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        int pad = (int) PickerStyles.dpToPx(context, 16);
        setPadding(pad, pad, pad, pad);
        addView(new HueSatView(context, model), new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        LayoutParams sliderParams = new LayoutParams(LayoutParams.MATCH_PARENT, (int) PickerStyles.dpToPx(context, 40));
        sliderParams.topMargin = pad;
        addView(new ValueView(context, model), sliderParams);
    }

    public int getColor() {
        return model.getColor();
    }

    public void setColor(int color) {
        model.setColor(color, null);
    }
}
