package info.selvitia.android.roster;

import android.content.Context;
import android.support.v7.widget.DividerItemDecoration;

/** Divider lines between the rows of the friends list. */
public class ItemDividerDecoration extends DividerItemDecoration {

    public ItemDividerDecoration(Context context, int orientation) {
        super(context, orientation);
    }
}
