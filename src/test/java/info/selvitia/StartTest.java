/*
 * Starts WelcomeActivity, the launcher screen, in different states and checks where it routes.
 * With no stored account it ends on dsfdsf; with one stored, it starts MelodyService, connects and
 * ends on MainActivity. The permission tests deny PERMISSIONS on the application's shadow and
 * answer the screen's own request by calling onRequestPermissionsResult directly. Another test
 * taps the account button before the delayed routing fires and records every started activity, so
 * a second route would show up.
 */
package info.selvitia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v7.app.AlertDialog;

import info.selvitia.android.jhfss.dsfdsf;
import info.selvitia.android.nawrs.MainActivity;
import info.selvitia.android.nawrs.MelodyService;
import info.selvitia.android.nawrs.WelcomeActivity;
import info.selvitia.android.nawrs.rxsem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** The launcher screen routes on the permissions and the stored accounts. */
public class StartTest extends AppTest {
    @Test
    public void withoutAccountTheSignInScreenOpens() {
        Activity screen = AppDriver.follow(Robolectric.buildActivity(WelcomeActivity.class).setup().get(), 1500);
        assertEquals(dsfdsf.class, screen.getClass());
    }

    @Test
    public void withAnAccountTheServiceStartsAndTheMainScreenOpens() throws Exception {
        // The account is stored before the screen is built, so it is there when the screen routes.
        storeAccount(newUser("s"), "secret");
        Activity screen = AppDriver.follow(Robolectric.buildActivity(WelcomeActivity.class).setup().get(), 1500);
        assertEquals(MainActivity.class, screen.getClass());
        assertTrue(MelodyService.getInstance().isStarted());
        // The service must be started as soon as the route ends, but the connection is awaited for
        // up to 15000 ms.
        assertTrue(AppDriver.waitFor(() -> MelodyService.getInstance().isConnected(), 15000));
    }

    @Test
    public void refusedPermissionsLeadToTheSettingsDialog() {
        // Denying on the application's shadow makes permission checks fail, so the screen has to
        // ask.
        shadowOf(AppDriver.app()).denyPermissions(PERMISSIONS);
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // The request recorded by ShadowActivity is the one the screen made during setup.
        ShadowActivity.PermissionsRequest request = shadowOf(welcome).getLastRequestedPermission();
        assertNotNull("permissions asked for", request);
        // One PERMISSION_DENIED per requested permission; for example, three requested give three
        // entries of -1.
        int[] denied = new int[request.requestedPermissions.length];
        java.util.Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        // Robolectric never answers a permission request itself, so the test delivers the refusal
        // with the request's own code.
        welcome.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, denied);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The negative button must finish the screen; run(100) lets any posted work execute before
        // the check.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppDriver.run(100);
        assertTrue("Cancel closes the app's screen", welcome.isFinishing());
    }

    @Test
    public void aTapOnTheAccountButtonIsTheOnlyRouteTaken() throws Exception {
        storeAccount(newUser("s"), "secret");
        // the tap comes before the routing that onResume posts for 1200 ms later
        ActivityController<WelcomeActivity> welcome = Robolectric.buildActivity(WelcomeActivity.class).create().start().resume();
        welcome.get().findViewById(R.id.account_ok).performClick();
        welcome.pause().stop();
        // 2500 ms are run, past the routing posted for 1200 ms, so that routing has its chance to
        // start another screen.
        AppDriver.run(2500);
        List<String> started = new ArrayList<>();
        // getNextStartedActivity removes each started intent in order until none are left, so the
        // list holds every start.
        for (Intent i; (i = shadowOf(AppDriver.app()).getNextStartedActivity()) != null; )
            started.add(i.getComponent().getClassName());
        // Exactly one start is allowed, the sign-in screen; a second route to MainActivity or
        // dsfdsf would fail here.
        assertEquals(Collections.singletonList(rxsem.class.getName()), started);
    }

    @Test
    public void aRefusalIsNotAskedAgainWhenThePromptCloses() {
        shadowOf(AppDriver.app()).denyPermissions(PERMISSIONS);
        ActivityController<WelcomeActivity> controller = Robolectric.buildActivity(WelcomeActivity.class).setup();
        // Pausing mirrors the system prompt covering the screen, so the refusal arrives while
        // paused and resume comes after it.
        WelcomeActivity welcome = controller.pause().get();
        ShadowActivity.PermissionsRequest request = shadowOf(welcome).getLastRequestedPermission();
        int[] denied = new int[request.requestedPermissions.length];
        java.util.Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        welcome.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, denied);
        controller.resume();
        AppDriver.run(100);
        // assertSame proves resume made no new request; the settings dialog is shown instead.
        assertSame(request, shadowOf(welcome).getLastRequestedPermission());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
