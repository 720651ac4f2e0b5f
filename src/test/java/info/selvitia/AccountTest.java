/*
 * Tests account handling through Android's account authenticator and the app's menu: adding an
 * account, signing out, exiting and removing accounts from Android's settings. Each test drives
 * the app with AppDriver against the local servers. It then checks the rows in the accounts and
 * messages tables, the service's connections and the activity the app started. Response stands in
 * for Android's side of a Binder call to AuthenticationService and keeps the bundle it returns.
 */
package info.selvitia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.EditText;

import info.selvitia.android.dbsqlitfor.MelodyProvider;
import info.selvitia.android.nawrs.AuthenticationService;
import info.selvitia.android.nawrs.MainActivity;
import info.selvitia.android.nawrs.MelodyService;
import info.selvitia.android.nawrs.rxsem;

import java.security.Permission;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** Android's add-account, sign out, exit, and account removal in Android's settings. */
public class AccountTest extends AppTest {

    /** Android's side of an authenticator call: keeps the answer. */
    private static class Response extends IAccountAuthenticatorResponse.Stub {
        /**
         * Each onResult overwrites this, so a Response reused for a second call holds only the
         * latest answer.
         */
        Bundle result;

        @Override
        public void onResult(Bundle bundle) {
            result = bundle;
        }

        @Override
        public void onRequestContinued() {
        }

        @Override
        public void onError(int code, String message) {
            // Throwing here makes an authenticator error fail the test at the call, rather than
            // leaving result null for a later assert.
            throw new AssertionError(message);
        }
    }

    /** The authenticator as Android's account settings reach it: by binding AuthenticationService. */
    private static IAccountAuthenticator authenticator() {
        // Grants ACCOUNT_MANAGER, as Android's account service would have it when it calls the
        // authenticator.
        shadowOf(AppDriver.app()).grantPermissions("android.permission.ACCOUNT_MANAGER");
        // Binds the created service with the authenticator intent and wraps the returned binder,
        // so calls go through the same interface Android's settings use.
        return IAccountAuthenticator.Stub.asInterface(Robolectric.buildService(AuthenticationService.class).create()
                .get().onBind(new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT)));
    }

    private static int rows(Uri uri) {
        Cursor c = AppDriver.app().getContentResolver().query(uri, null, null, null, null);
        int n = c.getCount();
        // Closing the cursor after counting stops each query from leaking a cursor across the
        // tests.
        c.close();
        return n;
    }

    @Test
    public void androidsAddAccountOpensTheSignInScreenAndGetsTheAccount() throws Exception {
        String jid = newUser("n");
        Response response = new Response();
        // The account type "info.selvitia" goes in, and the answer carries a KEY_INTENT for the
        // sign-in screen.
        authenticator().addAccount(response, "info.selvitia", null, null, null);
        Intent intent = response.result.getParcelable(AccountManager.KEY_INTENT);
        // Building the screen from that intent lets it reach the same Response, so the test can
        // read the account name from response.result.
        rxsem screen = Robolectric.buildActivity(rxsem.class, intent).setup().get();
        ((EditText) screen.findViewById(R.id.signin_jid)).setText(jid);
        ((EditText) screen.findViewById(R.id.signin_password)).setText("secret");
        screen.findViewById(R.id.signin_button).performClick();
        assertEquals(jid, response.result.getString(AccountManager.KEY_ACCOUNT_NAME));
        assertEquals(jid, AccountManager.get(AppDriver.app()).getAccountsByType("info.selvitia")[0].name);
        // Within 2.5 s the app routes on from the sign-in screen to MainActivity, while the login
        // itself completes asynchronously.
        assertEquals(MainActivity.class, AppDriver.follow(screen, 2500).getClass());
        assertTrue(AppDriver.waitFor(() -> MelodyService.getInstance().isConnected(), 15000));
        assertEquals(jid, MelodyService.currentAccount);
    }

    @Test
    public void signingOutDropsTheAccountsAndOpensTheSignInScreen() throws Exception {
        signIn();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.accounts);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the main looper for 100 ms so the sign-out work posted by the dialog button runs
        // before the asserts.
        AppDriver.run(100);
        assertFalse(MelodyService.getInstance().isConnected());
        assertEquals(0, rows(MelodyProvider.ACCOUNTS_URI));
        assertEquals(rxsem.class, AppDriver.next().getClass());
    }

    @Test
    public void exitDeletesTheHistoryWhenAskedAndEndsTheProcess() throws Exception {
        signIn();
        ContentValues message = new ContentValues();
        message.put("jid", "bob@chat.example");
        message.put("body", "مرحبا");
        AppDriver.app().getContentResolver().insert(MelodyProvider.MESSAGES_URI, message);
        PreferenceManager.getDefaultSharedPreferences(AppDriver.app()).edit().putBoolean("DeleteHistory", true).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A one-element array lets the anonymous SecurityManager record the status; -1 means
        // System.exit was never reached.
        int[] exitStatus = {-1};
        // checkExit records the status and throws, so the app's System.exit unwinds the click
        // instead of ending the test JVM; the empty checkPermission lets every other check pass.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                exitStatus[0] = status;
                throw new SecurityException("exit");
            }
        });
        try {
            shadowOf(main).clickMenuItem(R.id.exit);
        } catch (SecurityException expected) {
        } finally {
            // Removing the manager in finally stops later exit calls from being caught.
            System.setSecurityManager(null);
        }
        assertEquals(0, exitStatus[0]);
        assertEquals(0, rows(MelodyProvider.MESSAGES_URI));
        assertFalse(MelodyService.getInstance().isConnected());
        assertNotNull("service stopped", shadowOf(AppDriver.app()).getNextStoppedService());
        assertTrue(main.isFinishing());
    }

    @Test
    public void removingAccountsInAndroidsSettingsDropsEachAndTheLastEndsTheConnections() throws Exception {
        // The first account is only stored, and signIn starts the service, which brings both
        // accounts online.
        String first = newUser("r");
        storeAccount(first, "secret");
        String second = signIn();
        assertTrue(AppDriver.waitFor(() -> MelodyService.getInstance().isAccountOnline(first)
                && MelodyService.getInstance().isAccountOnline(second), 15000));
        String current = MelodyService.currentAccount;
        // other is whichever of the two accounts is not the current one, so the first removal
        // leaves the current account connected.
        String other = current.equals(first) ? second : first;
        IAccountAuthenticator authenticator = authenticator();
        Response response = new Response();
        authenticator.getAccountRemovalAllowed(response, new Account(other, "info.selvitia"));
        assertTrue(response.result.getBoolean(AccountManager.KEY_BOOLEAN_RESULT));
        assertEquals(1, rows(MelodyProvider.ACCOUNTS_URI));
        assertFalse(MelodyService.getInstance().isAccountOnline(other));
        assertTrue("the app goes on", MelodyService.getInstance().isConnected());

        // The same Response is reused, so result holds this second answer. Removing the last
        // account must empty the table and close every connection.
        authenticator.getAccountRemovalAllowed(response, new Account(current, "info.selvitia"));
        assertEquals(0, rows(MelodyProvider.ACCOUNTS_URI));
        assertTrue("all closed", MelodyService.getInstance().connections.isEmpty());
    }
}
