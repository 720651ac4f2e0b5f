package info.selvitia.android.nawrs;

/**
 * One entry of ImageTextSpinnerAdapter: a title and an icon.
 */
public class SpinnerItem {
    private final CharSequence title;
    private final int iconResId;

    public SpinnerItem(CharSequence title, int iconResId) {
        this.title = title;
        this.iconResId = iconResId;
    }

    public CharSequence getTitle() {
        return title;
    }

    public int getIconResId() {
        return iconResId;
    }
}
