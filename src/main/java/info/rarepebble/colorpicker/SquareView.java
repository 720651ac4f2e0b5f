/*
 * A view that measures itself square, with a side of at least 200 dp.
 */
package info.rarepebble.colorpicker;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

class SquareView extends View {
    private final int size;

    public SquareView(Context context, AttributeSet attrs) {
        super(context, attrs);
        size = (int) PickerStyles.dpToPx(context, 200);
    }

    @Override
    protected void onMeasure(int specWidth, int specHeight) {
        int widthSize = MeasureSpec.getSize(specWidth);
        int heightSize = MeasureSpec.getSize(specHeight);
        int widthMode = MeasureSpec.getMode(specWidth);
        int heightMode = MeasureSpec.getMode(specHeight);

        int mySize;
        // An unconstrained axis takes the other axis's size; with both given, the smaller wins.
        if (widthMode == MeasureSpec.UNSPECIFIED) {
            mySize = heightSize;
        } else {
            if (heightMode == MeasureSpec.UNSPECIFIED) {
                mySize = widthSize;
            } else {
                mySize = Math.min(widthSize, heightSize);
            }
        }
        // The minimum can exceed the offered size: 150 px offered at density 1 still yields 200
        // px.
        mySize = Math.max(mySize, size);
        setMeasuredDimension(mySize, mySize);
    }
}
