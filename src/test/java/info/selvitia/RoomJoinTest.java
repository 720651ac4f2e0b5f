/*
 * Tests joining a multi-user room on a live server, through a Robolectric main screen, from three
 * places: the rooms tab, the chats list and a room link in a received message. Each test first has
 * peers enter uniquely named rooms with the RoomTest helpers, so the room exists and has an
 * occupant. It then opens the main screen with openRooms and drives taps, dialogs and notices.
 * Success is checked by waiting on the next started screen and on the presence a peer sees for the
 * app's nick. Any disconnect is made before the tap whose notice is checked, because the notice
 * depends on the connection state at that moment.
 */
package info.selvitia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.ListView;
import android.widget.TextView;

import info.selvitia.android.Chats.ActivityChatDetails;
import info.selvitia.android.Chats.ChatInfo;
import info.selvitia.android.chatlist.ChatsFragment;
import info.selvitia.android.nawrs.MelodyService;
import info.selvitia.android.roster.chatlist.ChatItem;
import info.selvitia.android.room.RoomListFragment;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Joining a room, from the rooms tab, the chats list and a room link in a message. */
public class RoomJoinTest extends RoomTest {

    /** The presence the room shows a peer for nick, or null when nick is not in it. */
    private static Presence presenceOf(MultiUserChat room, String nick) {
        return room.getOccupantPresence(room.getRoom() + "/" + nick);
    }

    @Test
    public void aJoinUsesTheNicknameSettingCarriesTheStatusAndOpensTheRoomChat() throws Exception {
        // bob is the first in, so his enter creates the room and the tab can list it.
        MultiUserChat bobs = enter(peer(newUser("b")), newRoom("join"), "bob");
        RoomListFragment rooms = openRooms();
        // These are written after sign-in and before the tap. The test expects the join to take
        // its nick from "some_key" and to carry currentStatus and currentMode in its presence.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putString("some_key", "Zed")
                .putString("currentStatus", "at work").putString("currentMode", "dnd").commit();
        assertTrue(shows(rooms, bobs.getRoom()));
        // tap returns the dialog the row opens; positive_button is its join button.
        tap(rooms, bobs.getRoom()).findViewById(R.id.positive_button).performClick();
        Activity chat = nextScreen(15000);
        assertEquals(ActivityChatDetails.class, chat.getClass());
        assertEquals(bobs.getRoom(), chat.getIntent().getStringExtra("jid"));
        // bob learns of Zed's presence over the network, so this polls for up to 10 s instead of
        // reading once.
        assertTrue(AppDriver.waitFor(() -> "at work".equals(presenceOf(bobs, "Zed").getStatus()), 10000));
        assertEquals("status and mode carried", Presence.Mode.dnd, presenceOf(bobs, "Zed").getMode());
    }

    @Test
    public void aTakenNicknameShowsANoticeWhoseButtonRetries() throws Exception {
        XMPPConnection bob = peer(newUser("b"));
        String room = newRoom("taken");
        RoomListFragment rooms = openRooms();
        // The local part of the app's JID, which bob takes first so that the app's join hits a
        // nick conflict.
        String nick = StringUtils.parseName(me);
        MultiUserChat bobs = enter(bob, room, nick);
        // bob entered after the tab had loaded, so a pull is needed before the room is listed.
        rooms.onRefresh();
        assertTrue(shows(rooms, room));
        tap(rooms, room).findViewById(R.id.positive_button).performClick();
        assertNotNull(await(main, main.getString(R.string.Thisnameisintheroom)));
        TextView retry = await(main, main.getString(R.string.Re_enter));
        // A conflicting join must not start the chat screen.
        assertNull(AppDriver.next());
        // bob frees the nick, so the same retry button now succeeds with the unchanged nick.
        bobs.leave();
        retry.performClick();
        Activity chat = nextScreen(15000);
        assertEquals(room, chat.getIntent().getStringExtra("jid"));
        assertEquals(nick, MelodyService.getInstance().getRoomChats(me).get(room).getNickname());
    }

    @Test
    public void withoutConnectionTheJoinShowsANoticeAndOpensNothing() throws Exception {
        String room = newRoom("off");
        enter(peer(newUser("b")), room, "bob");
        RoomListFragment rooms = openRooms();
        assertTrue(shows(rooms, room));
        // the server closed the stream: the notice asks for a restart
        MelodyService.getInstance().getConnection(me).disconnect();
        tap(rooms, room).findViewById(R.id.positive_button).performClick();
        assertNotNull(await(main, main.getString(R.string.Restartthe_program)));
        assertNotNull(find(main.getWindow().getDecorView(), main.getString(R.string.Restart)));
        // no connection at all
        MelodyService.getInstance().disconnect(me);
        tap(rooms, room).findViewById(R.id.positive_button).performClick();
        assertNotNull(await(main, main.getString(R.string.Noconnectioncurrentlyavailable)));
        assertNotNull(find(main.getWindow().getDecorView(), main.getString(R.string.Re_enter)));
        assertNull("no chat opened", AppDriver.next());
        // The failed joins must leave no joined-room entry behind.
        assertFalse(MelodyService.getInstance().getJoinedRooms(me).containsKey(room));
    }

    /**
     * Finds the chats tab among the main screen's fragments, and fails the test if there is none.
     */
    private ChatsFragment chats() {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof ChatsFragment) {
                return (ChatsFragment) f;
            }
        }
        throw new AssertionError("no chats tab");
    }

    /** Taps jid in the chats tab after a pull has loaded the stored chats. */
    private void tapChat(String jid) {
        ChatsFragment chats = chats();
        chats.onRefresh();
        ListView list = chats.getView().findViewById(R.id.users_chats);
        // A one-element array, because the polling lambda has to write the position it found and
        // the click after it reads that value.
        int[] at = {-1};
        assertTrue(AppDriver.waitFor(() -> {
            // Scans from the last row to the first, so a jid listed twice resolves to its highest
            // position.
            for (at[0] = list.getCount() - 1; at[0] >= 0; at[0]--) {
                if (((ChatItem) list.getItemAtPosition(at[0])).jid.equals(jid)) {
                    return true;
                }
            }
            return false;
        }, 10000));
        list.performItemClick(null, at[0], at[0]);
    }

    @Test
    public void aLeftRoomRejoinsFromTheChatsListAndWithoutConnectionOffersToReconnect() throws Exception {
        String room = newRoom("back");
        MultiUserChat bobs = enter(peer(newUser("b")), room, "bob");
        RoomListFragment rooms = openRooms();
        assertTrue(shows(rooms, room));
        tap(rooms, room).findViewById(R.id.positive_button).performClick();
        Activity chat = nextScreen(15000);
        Message m = bobs.createMessage();
        m.setBody("earlier");
        bobs.sendMessage(m);
        // Waits for a message stored under the room, so the room has a chat to list after leaving.
        assertTrue(AppDriver.waitFor(() -> MelodyService.getInstance().getMessages(me, room).size() > 0, 10000));
        shadowOf(chat).clickMenuItem(R.id.chat_room_leave);
        // The leave counts as done only once bob no longer sees the app's nick.
        assertTrue(AppDriver.waitFor(() -> presenceOf(bobs, StringUtils.parseName(me)) == null, 10000));

        MelodyService.getInstance().disconnect(me);
        tapChat(room);
        // The tap with no connection shows this button, whose click reconnects the service.
        TextView reconnect = await(main, main.getString(R.string.Contacttheprogram));
        assertNotNull(find(main.getWindow().getDecorView(), main.getString(R.string.notconnectedtotheprogram)));
        reconnect.performClick();
        assertTrue(AppDriver.waitFor(() -> MelodyService.getInstance().isConnected(), 15000));

        // A second tap, now connected, must open the room and put the app back among bob's
        // occupants.
        tapChat(room);
        assertEquals(room, nextScreen(15000).getIntent().getStringExtra("jid"));
        assertTrue(AppDriver.waitFor(() -> presenceOf(bobs, StringUtils.parseName(me)) != null, 10000));
    }

    @Test
    public void aRoomLinkInAMessageJoinsThatRoom() throws Exception {
        XMPPConnection bob = peer(newUser("b"));
        String lobby = newRoom("lobby");
        String linked = newRoom("linked");
        MultiUserChat bobs = enter(bob, lobby, "bob");
        enter(bob, linked, "bob");
        RoomListFragment rooms = openRooms();
        assertTrue(shows(rooms, lobby));
        tap(rooms, lobby).findViewById(R.id.positive_button).performClick();
        Activity chat = nextScreen(15000);
        Message m = bobs.createMessage();
        m.setBody("come to " + linked + " now");
        bobs.sendMessage(m);
        ListView messages = chat.findViewById(R.id.chat_list);
        // the message, not an occupant line that may come last
        assertTrue(AppDriver.waitFor(() -> messages.getCount() > 0 && ((ChatInfo) messages.getAdapter()
                .getItem(messages.getCount() - 1)).getRoomName().startsWith("come to"), 10000));
        // The row view is built fresh from the adapter, so its text_content carries the spans the
        // list would draw.
        TextView text = messages.getAdapter().getView(messages.getCount() - 1, null, messages).findViewById(R.id.text_content);
        ClickableSpan[] links = ((Spanned) text.getText()).getSpans(0, text.length(), ClickableSpan.class);
        assertEquals(1, links.length);
        MelodyService.getInstance().disconnect(me);
        links[0].onClick(text);
        // Gives the click one second to post its toast before the text is read.
        AppDriver.run(1000);
        assertEquals("حاول الدخول لاحقا", ShadowToast.getTextOfLatestToast());
        assertNull("no chat opened", AppDriver.next());
        MelodyService.getInstance().reconnect();
        assertTrue(AppDriver.waitFor(() -> MelodyService.getInstance().isConnected(), 15000));
        // The span object from before the reconnect is reused, so the link must not depend on the
        // connection that was current when it was drawn.
        links[0].onClick(text);
        Activity joined = nextScreen(15000);
        assertEquals(linked, joined.getIntent().getStringExtra("jid"));
        assertTrue(MelodyService.getInstance().getRoomChats(me).get(linked).isJoined());
    }
}
