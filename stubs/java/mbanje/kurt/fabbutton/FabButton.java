// Stand-in for FabButton (mbanje.kurt.fabbutton), which is not served on Maven Central: only the
// members this app calls.
package mbanje.kurt.fabbutton;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * A round button: an icon with a progress ring (0..100) drawn round it while the progress is
 * shown. At 100 the icon turns to the end icon; resetIcon() brings back the first one.
 */
public class FabButton extends FrameLayout {
    private final ImageView image;
    private final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private Drawable icon;
    private Drawable endIcon;
    private boolean progressShown;
    private float progress;

    public FabButton(Context context) {
        this(context, null);
    }

    public FabButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        image = new ImageView(context);
        image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        int pad = (int) (8 * density);
        image.setPadding(pad, pad, pad, pad);
        addView(image, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        ring.setStyle(Paint.Style.STROKE);
        ring.setStrokeWidth(3 * density);
        ring.setColor(0xFF2196F3);
    }

    public void setIcon(Drawable icon, Drawable endIcon) {
        this.icon = icon;
        this.endIcon = endIcon;
        image.setImageDrawable(progress >= 100 ? endIcon : icon);
    }

    public void resetIcon() {
        image.setImageDrawable(icon);
    }

    public void showProgress(boolean show) {
        progressShown = show;
        invalidate();
    }

    public void setProgress(float progress) {
        this.progress = Math.max(0, Math.min(100, progress));
        if (this.progress >= 100 && endIcon != null)
            image.setImageDrawable(endIcon);
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (!progressShown)
            return;
        float inset = ring.getStrokeWidth() / 2;
        oval.set(inset, inset, getWidth() - inset, getHeight() - inset);
        canvas.drawArc(oval, -90, 360 * progress / 100, false, ring);
    }
}
