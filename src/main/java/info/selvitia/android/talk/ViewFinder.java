/*
 * Finds a view by id under root, first with root.findViewById and then by a depth-first search of
 * the children in index order. Returns the first match, or null when root is null or nothing
 * matches.
 */
package info.selvitia.android.talk;

import android.view.View;
import android.view.ViewGroup;

public class ViewFinder {
    public static View findViewRecursive(View root, int id) {
        if (root == null) {
            return null;
        }
        View view = root.findViewById(id);
        if (view != null) {
            return view;
        } else if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup)root).getChildCount(); i++) {
                View result = findViewRecursive(((ViewGroup)root).getChildAt(i), id);
                if (result != null) {
                    return result;
                }
            }
        }
        return null;
    }
}
