package info.selvitia.android.vrvbnm;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The photo of the profile page (R.id.myphoto).
 */
public class img extends ImageView {

    public img(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
