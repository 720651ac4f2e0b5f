/*
 * Signs alice in with bob as a friend and drives the status dialog opened from the main screen's
 * statuszx menu item. seenByBob reads alice's presence from bob's roster, so each check waits
 * until the server has passed the change on. The first test picks each mode and checks the
 * presence, the saved preferences and the toolbar icon. The second test goes offline through a
 * confirmation, expects a disconnect, then picks away and expects a reconnect.
 */
package info.selvitia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;

import info.selvitia.android.nawrs.MainActivity;
import info.selvitia.android.nawrs.MelodyService;
import info.selvitia.android.talk.AppState;

import org.jivesoftware.smack.packet.Presence;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** The status dialog of the main screen (menu statuszx). */
public class StatusTest extends FriendTest {
    /**
     * BUTTONS, MODES and ICONS are parallel arrays, and the index is also the value saved as
     * currentSelection; for example, index 2 pairs nutav with Mode.xa and status_xa and is saved
     * as 2.
     */
    private static final int[] BUTTONS = {R.id.onlene, R.id.away, R.id.nutav, R.id.dnd, R.id.chat};
    private static final Presence.Mode[] MODES = {Presence.Mode.available, Presence.Mode.away, Presence.Mode.xa,
            Presence.Mode.dnd, Presence.Mode.chat};
    private static final int[] ICONS = {R.drawable.status_online, R.drawable.status_away, R.drawable.status_xa,
            R.drawable.status_dnd, R.drawable.status_chat};

    private static void choose(MainActivity main, int button) {
        shadowOf(main).clickMenuItem(R.id.statuszx);
        // The button is looked up in the dialog the menu click just opened; run(100) lets posted
        // work finish before any check.
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
        AppDriver.run(100);
    }

    private static int icon(MainActivity main) {
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        // getCreatedFromResId gives the resource the icon was loaded from, so it can be compared
        // with R.drawable values.
        return shadowOf(toolbar.getMenu().findItem(R.id.statuszx).getIcon()).getCreatedFromResId();
    }

    /** alice's presence as bob sees it: its mode (available when it has none), or null when offline. */
    private Presence.Mode seenByBob() {
        Presence p = bob.getRoster().getPresence(alice);
        return !p.isAvailable() ? null : p.getMode() == null ? Presence.Mode.available : p.getMode();
    }

    @Test
    public void eachModeReachesFriendsIsSavedAndSetsTheIcon() throws Exception {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AppDriver.app());
        // The status text is stored before sign-in, and each mode change must send it unchanged
        // and keep it saved.
        prefs.edit().putString("currentStatus", "أهلا").commit();
        signInWithFriend();
        MainActivity main = mainScreen();
        // Walks the arrays from chat down to online, so online is chosen last.
        for (int i = BUTTONS.length - 1; i >= 0; i--) {
            choose(main, BUTTONS[i]);
            Presence.Mode mode = MODES[i];
            // Waits up to 10000 ms until bob sees exactly MODES[i].
            assertTrue(mode.name(), AppDriver.waitFor(() -> seenByBob() == mode, 10000));
            assertEquals("أهلا", bob.getRoster().getPresence(alice).getStatus());
            assertEquals(i, prefs.getInt("currentSelection", -1));
            // currentMode holds the enum name; for example, index 2 saves "xa".
            assertEquals(mode.name(), prefs.getString("currentMode", null));
            assertEquals("أهلا", prefs.getString("currentStatus", null));
            assertEquals(ICONS[i], icon(main));
        }
    }

    @Test
    public void offlineDisconnectsAndAModeChosenThenReconnects() throws Exception {
        signInWithFriend();
        MainActivity main = mainScreen();
        choose(main, R.id.ofline);
        // Going offline asks for confirmation; only the positive button disconnects.
        ShadowDialog.getLatestDialog().findViewById(R.id.positive_button).performClick();
        // The disconnect is checked at once, with no wait after the click.
        assertFalse(MelodyService.getInstance().isConnected());
        // Per the assertion message, status 6 in AppState.contacts marks bob as shown offline.
        assertEquals("friends shown offline", 6, AppState.contacts.get(bobJid).status);
        assertEquals(R.drawable.status_ofline, icon(main));
        // seenByBob gives null once bob sees alice unavailable.
        assertTrue(AppDriver.waitFor(() -> seenByBob() == null, 10000));

        choose(main, R.id.away);
        // Choosing a mode while offline also asks for confirmation, and confirming reconnects.
        ShadowDialog.getLatestDialog().findViewById(R.id.positive_button).performClick();
        assertTrue(AppDriver.waitFor(() -> seenByBob() == Presence.Mode.away, 15000));
        // The icon has its own wait because it changes only once the reconnect has happened.
        assertTrue(AppDriver.waitFor(() -> icon(main) == R.drawable.status_away, 5000));
    }
}
