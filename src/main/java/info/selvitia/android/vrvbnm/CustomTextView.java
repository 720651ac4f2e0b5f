package info.selvitia.android.vrvbnm;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The distinction text of the profile page (R.id.altmez).
 */
public class CustomTextView extends TextView {

    public CustomTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
