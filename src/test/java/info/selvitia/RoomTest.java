package info.selvitia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import info.selvitia.android.nawrs.MainActivity;
import info.selvitia.android.room.RoomInfo;
import info.selvitia.android.room.RoomListFragment;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.muc.DiscussionHistory;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Base of the room tests: the app signed in on its main screen, rooms with unique names on the
 * shared server, peers in them, and the rooms tab, dialogs and notices as the user sees them.
 */
public abstract class RoomTest extends AppTest {
    protected String me;
    protected MainActivity main;

    /** The room list survives in a static between tests; each test starts from none loaded. */
    @Before
    public void forgetRoomList() {
        RoomListFragment.roomAdapter = null;
    }

    /** Signs in as a new user, opens the main screen and returns its rooms tab. */
    protected RoomListFragment openRooms() throws XMPPException {
        me = signIn();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppDriver.run(300);
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof RoomListFragment) {
                return (RoomListFragment) f;
            }
        }
        throw new AssertionError("no rooms tab");
    }

    protected static String newRoom(String prefix) {
        return prefix + System.nanoTime() + "@conference.chat.example";
    }

    /** Puts a peer into room under nick; the first one in creates the room and owns it. */
    protected static MultiUserChat enter(XMPPConnection peer, String room, String nick) throws XMPPException {
        MultiUserChat muc = new MultiUserChat(peer, room);
        DiscussionHistory none = new DiscussionHistory();
        none.setMaxStanzas(0);
        muc.join(nick, "", none, 10000);
        return muc;
    }

    protected static ListView list(RoomListFragment rooms) {
        return rooms.getView().findViewById(R.id.recyclerView);
    }

    /** Position of room in the shown list, or -1. */
    protected static int position(RoomListFragment rooms, String room) {
        ListView list = list(rooms);
        for (int i = 0; i < list.getCount(); i++) {
            if (((RoomInfo) list.getItemAtPosition(i)).jid.equals(room)) {
                return i;
            }
        }
        return -1;
    }

    /** Waits until the rooms tab shows room. */
    protected static boolean shows(RoomListFragment rooms, String room) {
        return AppDriver.waitFor(() -> position(rooms, room) >= 0, 10000);
    }

    /** The row view of room, as the list draws it. */
    protected static View row(RoomListFragment rooms, String room) {
        ListView list = list(rooms);
        return list.getAdapter().getView(position(rooms, room), null, list);
    }

    /** Taps room in the list and returns the dialog it opens. */
    protected static Dialog tap(RoomListFragment rooms, String room) {
        int at = position(rooms, room);
        list(rooms).performItemClick(null, at, at);
        AppDriver.run(100);
        return ShadowDialog.getLatestDialog();
    }

    /** The controller of the screen nextScreen returned last, to pause it. */
    protected static ActivityController<? extends Activity> screen;

    /** Waits for the screen the app opens next and builds it, or returns null. */
    @SuppressWarnings("unchecked")
    protected static Activity nextScreen(long ms) throws ClassNotFoundException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            AppDriver.run(100);
            Intent intent = shadowOf(AppDriver.app()).getNextStartedActivity();
            if (intent != null && intent.getComponent() != null) {
                screen = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(
                        intent.getComponent().getClassName()), intent).setup();
                return screen.get();
            }
        }
        return null;
    }

    /** The visible view under root showing text (e.g. a notice's button), or null. */
    protected static TextView find(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Waits until the screen shows text and returns that view. */
    protected static TextView await(Activity screen, String text) {
        TextView[] found = new TextView[1];
        AppDriver.waitFor(() -> (found[0] = find(screen.getWindow().getDecorView(), text)) != null, 15000);
        return found[0];
    }

    /** Joins room from the rooms tab and returns the room chat screen it opens. */
    protected Activity joinFromList(String room) throws Exception {
        RoomListFragment rooms = openRooms();
        assertTrue(shows(rooms, room));
        tap(rooms, room).findViewById(R.id.positive_button).performClick();
        Activity chat = nextScreen(15000);
        assertEquals(room, chat.getIntent().getStringExtra("jid"));
        return chat;
    }

    /** The texts of the rows the chat screen shows. */
    protected static List<String> rows(Activity chat) {
        ListView list = chat.findViewById(R.id.chat_list);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            out.add(String.join("|", AppDriver.texts(list.getAdapter().getView(i, null, list))));
        }
        return out;
    }

    protected static boolean showsRow(Activity chat, String text) {
        return AppDriver.waitFor(() -> rows(chat).stream().anyMatch(r -> r.contains(text)), 10000);
    }

    protected static void say(MultiUserChat room, String body) throws Exception {
        Message m = room.createMessage();
        m.setBody(body);
        room.sendMessage(m);
    }
}
