// Stand-in for the toast helper library (lib.toast), which is not served on Maven Central: only
// the members this app calls.
package lib.toast;

import android.content.Context;
import android.graphics.PorterDuff;
import android.view.View;
import android.widget.Toast;

/** Short toasts tinted green for success and red for errors. */
public class ToastHelper {
    public static void showSuccess(Context context, String text) {
        show(context, text, 0xFF388E3C);
    }

    public static void showError(Context context, String text) {
        show(context, text, 0xFFD32F2F);
    }

    private static void show(Context context, String text, int color) {
        Toast toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
        View view = toast.getView();
        if (view != null && view.getBackground() != null)
            view.getBackground().mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
        toast.show();
    }
}
