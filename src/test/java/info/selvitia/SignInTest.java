/*
 * Drives the sign-in screen (rxsem) under Robolectric. submit fills the JID and password fields
 * and clicks the button, and accountRows counts the matching enabled account rows through the
 * app's content resolver. The tests check three outcomes: a valid account is stored, connects and
 * ends on MainActivity; a wrong password leaves the service disconnected and shows its error on
 * WelcomeActivity; an empty field gets an error on that field and nothing is stored.
 */
package info.selvitia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.database.Cursor;
import android.widget.Button;
import android.widget.EditText;

import info.selvitia.android.dbsqlitfor.MelodyProvider;
import info.selvitia.android.nawrs.MainActivity;
import info.selvitia.android.nawrs.MelodyService;
import info.selvitia.android.nawrs.WelcomeActivity;
import info.selvitia.android.nawrs.rxsem;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Signing in through the sign-in screen. */
public class SignInTest extends AppTest {

    private Activity submit(String jid, String password) {
        // setup() runs the lifecycle through resume, so the views exist before the fields are
        // filled.
        rxsem screen = Robolectric.buildActivity(rxsem.class).setup().get();
        ((EditText) screen.findViewById(R.id.signin_jid)).setText(jid);
        ((EditText) screen.findViewById(R.id.signin_password)).setText(password);
        screen.findViewById(R.id.signin_button).performClick();
        // Each call builds a fresh screen, so field errors from an earlier submit never carry
        // over.
        return screen;
    }

    private int accountRows(String jid) {
        // Only rows with enabled = '1' are counted, so a row stored disabled gives 0.
        Cursor c = AppDriver.app().getContentResolver().query(MelodyProvider.ACCOUNTS_URI, null,
                "jid = ? AND enabled = '1'", new String[] {jid}, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    @Test
    public void aValidAccountIsStoredLoggedInAndTheMainScreenOpens() throws Exception {
        String jid = newUser("g");
        Activity screen = AppDriver.follow(submit(jid, "secret"), 2500);
        // The row must exist right after submission, while the connection is still being awaited.
        assertEquals(1, accountRows(jid));
        assertTrue(AppDriver.waitFor(() -> MelodyService.getInstance().isConnected(), 15000));
        assertEquals(jid, MelodyService.currentAccount);
        // Following again from the screen reached after submission must end on MainActivity.
        screen = AppDriver.follow(screen, 1500);
        assertEquals(MainActivity.class, screen.getClass());
    }

    @Test
    public void aWrongPasswordShowsTheErrorOnTheWelcomeScreen() throws Exception {
        String jid = newUser("w");
        submit(jid, "wrong");
        AppDriver.run(100);
        // The wrong password sends the app back to WelcomeActivity, which must be the next started
        // screen after 100 ms.
        WelcomeActivity welcome = (WelcomeActivity) AppDriver.next();
        assertNotNull(welcome);
        Button button = welcome.findViewById(R.id.account_ok);
        String expected = welcome.getString(R.string.Thepasswordisincorrect);
        // contentEquals compares the button's CharSequence text, so styled text still matches the
        // plain string.
        assertTrue("error shown", AppDriver.waitFor(() -> expected.contentEquals(button.getText()), 15000));
        assertTrue(!MelodyService.getInstance().isConnected());
    }

    @Test
    public void anEmptyFieldIsRefused() {
        Activity screen = submit("nobody@chat.example", "");
        assertNotNull(((EditText) screen.findViewById(R.id.signin_password)).getError());
        // Refusing the empty password must store nothing for that JID.
        assertEquals(0, accountRows("nobody@chat.example"));
        screen = submit("", "secret");
        assertNotNull(((EditText) screen.findViewById(R.id.signin_jid)).getError());
    }
}
