/*
 * Covers three features. First, the toolbar colour is chosen in the settings colour picker and
 * appears on a new main screen. Second, the crash handler logs an uncaught exception once and
 * passes it to the previous handler. Third, the drawer toggle on the talk screen opens its drawer.
 * Taps are simulated as a down-up pair, and the picker is found by a depth-first search through
 * the dialog's views. The crash test swaps the default uncaught exception handler and restores it
 * in finally, so later tests keep the runner's handler.
 */
package info.selvitia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.preference.PreferenceActivity;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import info.rarepebble.colorpicker.ColorPickerView;
import info.selvitia.android.AppPaths;
import info.selvitia.android.nawrs.MainActivity;
import info.selvitia.android.nawrs.Preferences;
import info.selvitia.android.nawrs.WelcomeActivity;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** The colour picker in the settings, the crash handler, the drawer screen. */
public class PickerAndCrashTest extends AppTest {

    /**
     * Both events share one timestamp and one point, which the view treats as a tap at (x, y).
     */
    private static void touch(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void theToolbarColourIsPickedInTheSettings() throws Exception {
        signIn();
        PreferenceActivity prefs = Robolectric.buildActivity(Preferences.class).setup().get();
        // Row 5 of the preferences list is the toolbar colour entry.
        prefs.getListView().performItemClick(null, 5, 0);               // the toolbar colour
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Lets the dialog lay out, so the picker's children have sizes before they are touched.
        AppDriver.run(100);
        ColorPickerView picker = find(dialog.getWindow().getDecorView());
        assertEquals(0xFF00796B, picker.getColor());                   // the colour the bar has now
        // Child 0 is the hue and saturation square and child 1 the brightness slider, which the
        // next check requires to be wider than it is tall.
        View square = picker.getChildAt(0);
        View slider = picker.getChildAt(1);
        assertTrue(square.getWidth() > 0 && slider.getWidth() > slider.getHeight());
        // The square's top-left corner gives hue 0 at full saturation.
        touch(square, 0, 0);                                            // hue 0, full saturation
        // The slider's right end at mid-height gives full brightness, so the colour becomes opaque
        // red, 0xFFFF0000.
        touch(slider, slider.getWidth(), slider.getHeight() / 2f);    // full brightness
        assertEquals(0xFFFF0000, picker.getColor());
        // The slider's left end drops brightness to zero, which gives black whatever the hue.
        touch(slider, 0, slider.getHeight() / 2f);
        assertEquals(0xFF000000, picker.getColor());
        // Back to full brightness, so red is the colour OK saves.
        touch(slider, slider.getWidth(), slider.getHeight() / 2f);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.run(100);

        // A new main screen reads the saved colour when it is created.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        assertEquals(0xFFFF0000, ((ColorDrawable) toolbar.getBackground()).getColor());
    }

    /**
     * Depth-first search that returns the first ColorPickerView at or below view, or null when
     * there is none.
     */
    private static ColorPickerView find(View view) {
        if (view instanceof ColorPickerView)
            return (ColorPickerView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ColorPickerView found = find(((ViewGroup) view).getChildAt(i));
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    @Test
    public void anUncaughtExceptionIsWrittenToTheCrashLogOnceAndHandedOn() throws Exception {
        // Kept so the finally block can put the runner's handler back.
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> handedOn = new ArrayList<>();
        // Collects each throwable the app's handler passes on, instead of letting it reach the
        // runner.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn.add(e));
        try {
            // Two screens in a row; the single log entry checked below shows that a second install
            // does not log the crash twice.
            Robolectric.buildActivity(WelcomeActivity.class).setup();   // each screen installs one
            Robolectric.buildActivity(WelcomeActivity.class).setup();
            // Removes an older log, so the count below covers only this crash.
            Files.deleteIfExists(Paths.get(AppPaths.logsDir, "crash.txt"));
            Thread thread = new Thread(() -> {
                throw new IllegalStateException("boom in a worker");
            }, "worker");
            thread.start();
            // join returns once the worker has died, after its uncaught exception was handled on
            // that thread.
            thread.join();
            String log = new String(Files.readAllBytes(Paths.get(AppPaths.logsDir, "crash.txt")), "UTF-8");
            // split with limit -1 keeps trailing empty parts, so the part count minus one is the
            // number of occurrences, which must be exactly one.
            assertEquals(1, log.split("boom in a worker", -1).length - 1);
            // The log line must carry the thread's name, "worker".
            assertTrue(log.contains(" worker\n"));
            // The exception reaches the previous default handler exactly once.
            assertEquals(1, handedOn.size());
        } finally {
            // Runs even when an assertion fails.
            Thread.setDefaultUncaughtExceptionHandler(original);
        }
    }

    @Test
    public void theDrawerScreensToggleOpensTheDrawer() {
        info.selvitia.android.talk.MainActivity screen =
                Robolectric.buildActivity(info.selvitia.android.talk.MainActivity.class).setup().get();
        Toolbar toolbar = screen.findViewById(R.id.toolbar);
        // The drawer toggle is the toolbar's ImageButton; the loop keeps the last one it finds.
        ImageButton toggle = null;
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton)
                toggle = (ImageButton) toolbar.getChildAt(i);
        }
        toggle.performClick();
        // the drawer slides in as frames are drawn
        View decor = screen.getWindow().getDecorView();
        // A bitmap the size of the window to draw frames into; the drawer's slide advances as
        // frames are drawn.
        android.graphics.Canvas frame = new android.graphics.Canvas(
                android.graphics.Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), android.graphics.Bitmap.Config.ARGB_8888));
        // Three rounds of 300 ms each followed by a draw let the slide finish before the drawer
        // state is read.
        for (int i = 0; i < 3; i++) {
            AppDriver.run(300);
            decor.draw(frame);
        }
        assertTrue(((DrawerLayout) screen.findViewById(R.id.drawer_layout)).isDrawerOpen(GravityCompat.START));
    }
}
