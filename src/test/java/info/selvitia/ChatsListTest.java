/*
 * Tests the chats tab of the main screen, which shows one entry per chat built from the stored
 * message rows. Rows go in with storeRow, refreshedChats builds a main screen and triggers the
 * tab's refresh, and option drives the long-press bottom sheet whose grid items act on one chat.
 * The first test lists, opens, deletes and archives chats, with undo; the second checks that
 * without a connection a room chat opens neither from the list nor from a link.
 */
package info.selvitia;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import info.selvitia.android.AppPaths;
import info.selvitia.android.Chats.ActivityChatDetails;
import info.selvitia.android.chatlist.ChatsFragment;
import info.selvitia.android.nawrs.MainActivity;
import info.selvitia.android.nawrs.MelodyService;
import info.selvitia.android.talk.AppState;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The chats list on the main screen. */
public class ChatsListTest extends ChatTest {

    /** Long-presses the chat's row and picks the option at position in the bottom sheet. */
    private static void option(ListView list, int row, int position) {
        // Calls the long-click listener directly, with row as both position and id, so row counts
        // from the list's first child.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(row), row, row);
        AppDriver.run(200);
        Dialog sheet = ShadowDialog.getLatestDialog();
        // The sheet's options are the first GridView in the dialog's window.
        find(sheet.getWindow().getDecorView(), GridView.class).performItemClick(null, position, position);
        AppDriver.run(300);
    }

    /** The chats tab of a new main screen, after the pull-to-refresh gesture. */
    private static ChatsFragment refreshedChats() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppDriver.run(300);
        // The tab is found by type among the main screen's fragments; get() fails if it is absent.
        ChatsFragment chats = (ChatsFragment) main.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof ChatsFragment).findFirst().get();
        // Refreshing makes the tab reload its entries from the store.
        chats.onRefresh();
        return chats;
    }

    @Test
    public void recentChatsAreListedOpenedDeletedAndArchivedWithUndo() throws Exception {
        signIn();
        String bob = newUser("b");
        String carol = newUser("c");
        // bob has two rows and carol one, so the list must show two entries.
        storeRow(bob, "1", "are you there?", true, "red", 0);
        storeRow(bob, "2", "see you", false, "none", 2);
        storeRow(carol, "3", "hey", false, "none", 1);
        ChatsFragment chats = refreshedChats();
        ListView list = chats.getView().findViewById(R.id.users_chats);
        assertTrue(until(() -> list.getAdapter().getCount() == 2));
        layout(list);
        // Each entry shows the JID, the last body, the stored stamp as day/month and time, and the
        // unread count: bob's rows with counts 0 and 2 show 2, carol's 1 shows 1.
        assertEquals(asList(bob, "see you", "07/03 10:15", "2", carol, "hey", "07/03 10:15", "1"), AppDriver.texts(list));

        list.performItemClick(list.getChildAt(0), 0, 0);
        ActivityChatDetails chat = (ActivityChatDetails) AppDriver.next();
        assertEquals(bob, chat.getIntent().getStringExtra("jid"));
        assertEquals(2, rows(chat));
        // Opening bob's chat clears his unread count in AppState.
        assertEquals(0, AppState.account.get(bob).unreadCount);

        // Option 0 on carol's entry deletes the chat from the list, from AppState, from the
        // service's memory and, on a later pass, from the store.
        option(list, 1, 0);
        assertEquals(1, list.getAdapter().getCount());
        assertNull(AppState.account.get(carol));
        assertTrue(MelodyService.getInstance().getMessages(MelodyService.currentAccount, carol).isEmpty());
        assertTrue(until(() -> ids(carol).isEmpty()));

        TimeZone zone = TimeZone.getDefault();
        try {
            // The archive folder is named by day and month in the default zone, so an extreme zone
            // puts the day in question.
            TimeZone.setDefault(TimeZone.getTimeZone("Pacific/Kiritimati"));
            // Option 1 on bob's entry archives his chat into a text file named after the part of
            // his JID before "@".
            option(list, 0, 1);
            File archive = new File(AppPaths.archiveDir + new SimpleDateFormat("dd_MM/").format(new Date())
                    + bob.split("@")[0] + ".txt");
            assertTrue(until(archive::exists));
            assertTrue(new String(Files.readAllBytes(archive.toPath()), "UTF-8").contains("see you"));
            assertTrue(until(() -> chats.getView().findViewById(R.id.snackbar_action) != null));
            // another day where the undo happens (26 hours behind)
            TimeZone.setDefault(TimeZone.getTimeZone("Etc/GMT+12"));
            // Undo must still remove the file written under the folder of the day before the zone
            // switch.
            chats.getView().findViewById(R.id.snackbar_action).performClick();
            assertFalse(archive.exists());
        } finally {
            // The default zone is restored so later tests see the original.
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void withoutAConnectionNoUnjoinedRoomChatOpens() throws Exception {
        // The account is stored but the service is never started, so there is no connection; the
        // time makes the name unique.
        storeAccount("nobody" + System.currentTimeMillis() + "@chat.example", "secret");
        String room = "lobby@conference.chat.example";
        storeRow(room, "1", "welcome", false, "none", 0);
        ChatsFragment chats = refreshedChats();
        ListView list = chats.getView().findViewById(R.id.users_chats);
        assertTrue(until(() -> list.getAdapter().getCount() == 1));
        layout(list);
        list.performItemClick(list.getChildAt(0), 0, 0);
        String notConnected = chats.getString(R.string.notconnectedtotheprogram);
        // Clicking the room's entry shows the not-connected string somewhere in the window.
        assertTrue(until(() -> AppDriver.texts(chats.getActivity().getWindow().getDecorView()).contains(notConnected)));

        storeRow("bob@chat.example", "2", "come to " + room, false, "none", 0);
        ActivityChatDetails chat = openChat("bob@chat.example");
        TextView text = row(chat, 0).findViewById(R.id.text_content);
        ((Spanned) text.getText()).getSpans(0, text.length(), ClickableSpan.class)[0].onClick(text);
        // The room link in bob's message ends in the asserted toast instead of a room screen.
        assertTrue(until(() -> "حاول الدخول لاحقا".equals(ShadowToast.getTextOfLatestToast())));
        AppDriver.run(300);
        // No activity was started by either click.
        assertNull(AppDriver.next());
    }
}
