/*
 * Opens the main screen's menu items one by one and checks where each leads: the support dialog
 * adding roster contacts, the nickname in the preferences, and service discovery down to a room.
 * It also covers the announcement form for a plain user and for the admin, the not-connected state
 * of each menu screen, and the profile editor saving a vCard. Most tests sign in, build a fresh
 * MainActivity through main() and click a menu item on its shadow. AppDriver.next() yields the
 * activity that click started, and waitFor polls until server replies arrive or the timeout
 * passes.
 */
package info.selvitia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.support.v7.widget.Toolbar;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import info.selvitia.android.MemberAdapter.profail.ProfailActivitynew;
import info.selvitia.android.nawrs.DataFormActivity;
import info.selvitia.android.nawrs.MainActivity;
import info.selvitia.android.nawrs.MelodyService;
import info.selvitia.android.nawrs.Preferences;
import info.selvitia.android.nawrs.SDiscovery;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smackx.Form;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.packet.VCard;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The main screen's menus. */
public class MenusTest extends AppTest {

    /**
     * Builds, creates, starts and resumes a new MainActivity on each call; a test calls it again
     * when the screen must re-read stored settings.
     */
    private MainActivity main() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void supportContactsAreAddedToTheRosterOnce() throws Exception {
        String alice = signIn();
        MainActivity main = main();
        // Opens the support dialog, whose two contact buttons add fixed server accounts to alice's
        // roster.
        shadowOf(main).clickMenuItem(R.id.support);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.findViewById(R.id.jankel).performClick();
        dialog.findViewById(R.id.jankel_owner).performClick();
        // Roster changes go through the server, so the test waits before reading the entries.
        AppDriver.run(500);
        assertNotNull(MelodyService.getInstance().getRoster(alice).getEntry("admin@chat.example"));
        assertNotNull(MelodyService.getInstance().getRoster(alice).getEntry("owner@chat.example"));
        // A second click on the first contact must not add it twice; the app shows its
        // already-added toast instead.
        dialog.findViewById(R.id.jankel).performClick();
        AppDriver.run(100);
        assertEquals("الشخص مضاف لديك سابقا", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theNicknameIsEditedInThePreferencesAndTitlesTheMainScreen() throws Exception {
        signIn();
        MainActivity main = main();
        shadowOf(main).clickMenuItem(R.id.prefs);
        // The activity started by the prefs item must be the Preferences screen.
        PreferenceActivity prefs = (PreferenceActivity) AppDriver.next();
        assertEquals(Preferences.class, prefs.getClass());
        @SuppressWarnings("deprecation")
        Preference nick = prefs.findPreference("some_key");
        ListView list = prefs.getListView();
        // Row 0 opens the nickname edit dialog; a null view is enough for the list's click
        // handling.
        list.performItemClick(null, 0, 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(android.R.id.edit)).setText("Layla");
        // OK stores the text, and the preference summary then shows the new nickname.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.run(100);
        assertEquals("Layla", nick.getSummary().toString());

        // A new main screen after closing the preferences shows that the nickname is read when the
        // screen is created.
        prefs.finish();
        main = main();
        // 300 ms lets the title be set after setup.
        AppDriver.run(300);
        assertEquals("Layla", ((Toolbar) main.findViewById(R.id.toolbar)).getTitle().toString());
    }

    @Test
    public void serviceDiscoveryListsTheServerThenARoomService() throws Exception {
        signIn();
        // Carol creates a room, so the conference service has an item to list.
        XMPPConnection carol = peer(newUser("c"));
        // A time-based suffix keeps the room name unique across runs against the same server.
        String name = "disco" + System.currentTimeMillis();
        MultiUserChat room = new MultiUserChat(carol, name + "@conference.chat.example");
        room.join("carol");
        // Submitting an empty form accepts the default configuration, so the room is created and
        // unlocked.
        room.sendConfigurationForm(new Form(Form.TYPE_SUBMIT));
        shadowOf(main()).clickMenuItem(R.id.admin);
        Activity disco = AppDriver.next();
        assertEquals(SDiscovery.class, disco.getClass());
        ListView list = disco.findViewById(R.id.disco_list);
        // Discovery replies arrive asynchronously; the test waits for the conference service row.
        assertTrue(AppDriver.waitFor(() -> row(list, "conference.chat.example") >= 0, 10000));
        // Clicking the service row asks it for its items, which should include carol's room.
        list.performItemClick(null, row(list, "conference.chat.example"), 0);
        assertTrue("rooms listed", AppDriver.waitFor(() -> row(list, name + "@conference.chat.example") >= 0, 10000));
    }

    /**
     * Returns the first row whose text ends with a newline followed by text, or -1. The match
     * requires text to be the row's last line, so a row "x\nabc" matches "abc" but a row "xabc"
     * does not.
     */
    private static int row(ListView list, String text) {
        for (int i = 0; i < list.getCount(); i++) {
            if (String.valueOf(list.getItemAtPosition(i)).endsWith("\n" + text))
                return i;
        }
        return -1;
    }

    @Test
    public void theAnnouncementFormShowsTheServersRefusalToANonAdmin() throws Exception {
        signIn();
        // Alice is a plain user, so the server's refusal should appear in the form's status line.
        shadowOf(main()).clickMenuItem(R.id.msgsendz);
        Activity form = AppDriver.next();
        assertEquals(DataFormActivity.class, form.getClass());
        TextView status = form.findViewById(R.id.form_status);
        // Waits for any status text, since the form is requested from the server.
        assertTrue(AppDriver.waitFor(() -> status.getText().length() > 0, 10000));
        // The status must begin with the refusal condition; the status text is the failure
        // message, to help diagnose a failure.
        assertTrue(status.getText().toString(), status.getText().toString().startsWith("forbidden"));
        // Submit stays disabled when no form was received.
        assertTrue(!form.findViewById(R.id.form_submit).isEnabled());
    }

    @Test
    public void theAdminSendsAnAnnouncementThroughTheServersForm() throws Exception {
        String bob = newUser("b");
        XMPPConnection bobClient = peer(bob);
        // Collects every message bob receives from here on, so the announcement can be read after
        // the submit.
        org.jivesoftware.smack.PacketCollector inbox = bobClient.createPacketCollector(
                new org.jivesoftware.smack.filter.PacketTypeFilter(org.jivesoftware.smack.packet.Message.class));
        // Uses the admin account in place of signIn, by storing its credentials and starting the
        // service directly.
        storeAccount("admin@chat.example", "secret");
        AppDriver.app().startService(new android.content.Intent(AppDriver.app(), MelodyService.class));
        // Allows 15 seconds for the service to connect before the menu is used.
        assertTrue(AppDriver.waitFor(() -> MelodyService.getInstance().isConnected(), 15000));
        shadowOf(main()).clickMenuItem(R.id.msgsendz);
        Activity form = AppDriver.next();
        LinearLayout fields = form.findViewById(R.id.form_fields);
        Button submit = form.findViewById(R.id.form_submit);
        // Submit becomes enabled only once the server's form has been shown.
        assertTrue("form shown", AppDriver.waitFor(submit::isEnabled, 10000));
        // Every text field gets the same text, so bob's message must carry it whichever field
        // becomes the body.
        for (int i = 0; i < fields.getChildCount(); i++) {
            if (fields.getChildAt(i) instanceof EditText)
                ((EditText) fields.getChildAt(i)).setText("صيانة الليلة");
        }
        submit.performClick();
        TextView status = form.findViewById(R.id.form_status);
        // The form_done text in the status confirms the server accepted the submission.
        assertTrue(AppDriver.waitFor(() -> form.getString(R.string.form_done).contentEquals(status.getText()), 10000));
        // Waits up to 5 seconds for the announcement to reach bob.
        org.jivesoftware.smack.packet.Message got = (org.jivesoftware.smack.packet.Message) inbox.nextResult(5000);
        assertNotNull("bob got the announcement", got);
        assertEquals("صيانة الليلة", got.getBody());
    }

    @Test
    public void theMenuScreensSayWhenTheAppIsNotConnected() {
        // Nothing signed in, so there is no connection and the form shows the not-connected text
        // at once.
        Activity form = Robolectric.buildActivity(DataFormActivity.class).setup().get();
        assertEquals(form.getString(R.string.notconnectedtotheprogram),
                ((TextView) form.findViewById(R.id.form_status)).getText().toString());
        // Discovery reports the same state through a toast that may be posted later, hence the
        // wait.
        Robolectric.buildActivity(SDiscovery.class).setup();
        assertTrue(AppDriver.waitFor(() -> form.getString(R.string.notconnectedtotheprogram)
                .equals(ShadowToast.getTextOfLatestToast()), 3000));
        // Clears the toast, so the next check sees only the profile editor's toast.
        ShadowToast.reset();
        Activity editor = Robolectric.buildActivity(ProfailActivitynew.class).setup().get();
        assertEquals(form.getString(R.string.notconnectedtotheprogram), ShadowToast.getTextOfLatestToast());
        // With no connection the save button stays disabled.
        assertTrue(!editor.findViewById(R.id.profile_save).isEnabled());
    }

    @Test
    public void theOwnProfileIsEditedAndSavedAndBobLoadsIt() throws Exception {
        String alice = signIn();
        shadowOf(main()).clickMenuItem(R.id.mProfile);
        Activity editor = AppDriver.next();
        assertEquals(ProfailActivitynew.class, editor.getClass());
        Button save = editor.findViewById(R.id.profile_save);
        // Save is enabled once alice's own card has been loaded from the server.
        assertTrue("own card loaded", AppDriver.waitFor(save::isEnabled, 10000));
        ((EditText) editor.findViewById(R.id.profile_nick)).setText("Alia");
        ((EditText) editor.findViewById(R.id.profile_address)).setText("Nile St 5");
        ((EditText) editor.findViewById(R.id.profile_phone)).setText("+20 100");
        ((EditText) editor.findViewById(R.id.profile_birthday)).setText("2001-02-03");
        ((EditText) editor.findViewById(R.id.profile_email)).setText("alia@mail.example");
        ((EditText) editor.findViewById(R.id.profile_web)).setText("http://alia.example");
        ((EditText) editor.findViewById(R.id.profile_desc)).setText("hello");
        // Save publishes the edited card; the saved toast appears once that succeeds.
        save.performClick();
        String saved = editor.getString(R.string.profile_saved);
        assertTrue(AppDriver.waitFor(() -> saved.equals(ShadowToast.getTextOfLatestToast()), 10000));

        // Bob loads alice's card from the server, which checks that each field reached its vCard
        // element.
        VCard card = new VCard();
        card.load(peer(newUser("b")), alice);
        assertEquals("Alia", card.getNickName());
        assertEquals("Nile St 5", card.getAddressFieldHome("STREET"));
        assertEquals("+20 100", card.getPhoneHome("VOICE"));
        assertEquals("2001-02-03", card.getField("BDAY"));
        assertEquals("alia@mail.example", card.getEmailHome());
        assertEquals("http://alia.example", card.getField("URL"));
        assertEquals("hello", card.getField("DESC"));
    }
}
