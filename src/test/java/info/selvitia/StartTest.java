package info.selvitia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.support.v7.app.AlertDialog;

import info.selvitia.android.jhfss.dsfdsf;
import info.selvitia.android.nawrs.MainActivity;
import info.selvitia.android.nawrs.MelodyService;
import info.selvitia.android.nawrs.WelcomeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** Job 1: the launcher screen routes on the permissions and the stored accounts. */
public class StartTest extends AppTest {
    @Test
    public void withoutAccountTheSignInScreenOpens() {
        Activity screen = AppDriver.follow(Robolectric.buildActivity(WelcomeActivity.class).setup().get(), 1500);
        assertEquals(dsfdsf.class, screen.getClass());
    }

    @Test
    public void withAnAccountTheServiceStartsAndTheMainScreenOpens() throws Exception {
        storeAccount(newUser("s"), "secret");
        Activity screen = AppDriver.follow(Robolectric.buildActivity(WelcomeActivity.class).setup().get(), 1500);
        assertEquals(MainActivity.class, screen.getClass());
        assertTrue(MelodyService.getInstance().isStarted());
        assertTrue(AppDriver.waitFor(() -> MelodyService.getInstance().isConnected(), 15000));
    }

    @Test
    public void refusedPermissionsLeadToTheSettingsDialog() {
        shadowOf(AppDriver.app()).denyPermissions(PERMISSIONS);
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(welcome).getLastRequestedPermission();
        assertNotNull("permissions asked for", request);
        int[] denied = new int[request.requestedPermissions.length];
        java.util.Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        welcome.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, denied);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppDriver.run(100);
        assertTrue("Cancel closes the app's screen", welcome.isFinishing());
    }
}
