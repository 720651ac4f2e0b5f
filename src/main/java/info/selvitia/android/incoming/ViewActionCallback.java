/*
 * Lets a view report a named action for one of its child views.
 */
package info.selvitia.android.incoming;

import android.view.View;

public interface ViewActionCallback {
    public void onViewAction(View childView, String action);

}
