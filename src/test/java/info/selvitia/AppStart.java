/*
 * Walks the app from its welcome screen to wherever it routes itself. It grants any permission the
 * app asks for, follows activity starts with AppDriver, and fills the sign-in form when an account
 * is given. It then waits in MainActivity for the connection. Each screen reached goes through
 * show, and shot numbers the saved images in the order the screens appeared.
 */
package info.selvitia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;

import info.selvitia.android.nawrs.MainActivity;
import info.selvitia.android.nawrs.MelodyService;
import info.selvitia.android.nawrs.WelcomeActivity;
import info.selvitia.android.nawrs.rxsem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

/**
 * The program's start (bash start.sh, see README), not a test: launches the app from its launcher
 * activity and lets it route itself, acting as the user only where the app asks (permissions, and
 * the sign-in form when -Daccount and -Dpassword are given). Prints each screen and its texts and
 * writes target/screens/<n>-<screen>.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {
    /**
     * The path is resolved against the working directory, so the run's launch directory decides
     * where the images land.
     */
    private static final File SCREENS = new File(System.getProperty("user.dir"), "target/screens");
    /**
     * shot is incremented before use, so the first image is 1-WelcomeActivity.png.
     */
    private int shot;

    @Test
    public void start() throws IOException {
        // With the empty defaults, the sign-in form is left untouched and the run stops at
        // whatever screen the app reaches.
        String account = System.getProperty("account", "");
        String password = System.getProperty("password", "");
        SCREENS.mkdirs();
        Activity screen = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // Runs 300 ms of looper time so the welcome screen can post its permission request before
        // it is shown.
        AppDriver.run(300);
        show(screen);

        // The user allows what the app asks for.
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        if (request != null) {
            // Grants the permissions in the shadow app, then delivers an all-granted result as
            // Android would after the user agrees.
            shadowOf(AppDriver.app()).grantPermissions(request.requestedPermissions);
            int[] granted = new int[request.requestedPermissions.length];
            Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
            screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        }
        screen = step(screen, 2500);

        if (screen instanceof rxsem && !account.isEmpty()) {
            ((EditText) screen.findViewById(R.id.signin_jid)).setText(account);
            ((EditText) screen.findViewById(R.id.signin_password)).setText(password);
            // Lets the filled fields lay out before the shot of the completed form.
            AppDriver.run(200);
            show(screen);
            screen.findViewById(R.id.signin_button).performClick();
            screen = step(screen, 2500);
            // A second step allows for an intermediate screen that the app shows before
            // MainActivity.
            if (!(screen instanceof MainActivity)) {
                screen = step(screen, 2500);
            }
        }
        if (screen instanceof MainActivity) {
            AppDriver.waitFor(() -> MelodyService.getInstance().isConnected(), 15000);
            // Gives the app 3 more seconds of looper time after connecting before the final shot.
            AppDriver.run(3000);
            show(screen);
        }
        System.out.println("start: reached " + screen.getClass().getName()
                + (MelodyService.getInstance().isConnected() ? ", signed in as " + MelodyService.currentAccount : ""));
        // Disconnecting closes the service's network connection before the runner ends.
        MelodyService.getInstance().disconnect();
    }

    private Activity step(Activity screen, long ms) throws IOException {
        Activity next = AppDriver.follow(screen, ms);
        // A screen that did not change has already been printed and saved, so it is not shown
        // again.
        if (next != screen) {
            show(next);
        }
        return next;
    }

    private void show(Activity screen) throws IOException {
        View decor = screen.getWindow().getDecorView();
        System.out.println("screen: " + screen.getClass().getName());
        for (String text : AppDriver.texts(decor)) {
            System.out.println("    " + text);
        }
        // The bitmap matches the laid-out decor view, which at w360dp and xhdpi is 720 px wide.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File file = new File(SCREENS, (++shot) + "-" + screen.getClass().getSimpleName() + ".png");
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 does not change the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
