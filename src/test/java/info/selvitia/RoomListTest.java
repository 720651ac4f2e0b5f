/*
 * Tests the rooms tab against a live server. It checks busiest-first order, pull-to-refresh,
 * search filtering, the occupants and info dialogs, and the add-room dialog. Rooms are only name
 * strings from newRoom until someone enters them, so peers enter first and then openRooms signs
 * the app in and loads the tab. The last test also checks that the room registry keeps its sorted
 * list in order after a room is added.
 */
package info.selvitia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import info.selvitia.android.AppPaths;
import info.selvitia.android.Chats.ActivityChatDetails;
import info.selvitia.android.Chats.MediaUtils;
import info.selvitia.android.nawrs.MelodyService;
import info.selvitia.android.room.RoomInfo;
import info.selvitia.android.room.RoomListFragment;
import info.selvitia.android.talk.AppState;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The rooms tab, its occupants and info dialogs, and adding a room. */
public class RoomListTest extends RoomTest {

    @Test
    public void roomsAreListedBusiestFirstRefreshedByAPullAndFilteredBySearch() throws Exception {
        XMPPConnection bob = peer(newUser("b"));
        XMPPConnection carol = peer(newUser("c"));
        String quiet = newRoom("quiet");
        String busy = newRoom("busy");
        enter(bob, quiet, "bob");
        enter(bob, busy, "bob");
        enter(carol, busy, "carol");
        RoomListFragment rooms = openRooms();
        assertTrue(shows(rooms, busy) && shows(rooms, quiet));
        int at = position(rooms, busy);
        assertTrue("busiest first", at < position(rooms, quiet));
        String name = StringUtils.parseName(busy);
        // A row reads its rank (position plus one), the room's local name twice, and its occupant
        // count before the slash. bob and carol give 2.
        assertEquals(Arrays.asList("" + (at + 1), name, name, "2/200"), AppDriver.texts(row(rooms, busy)));

        // This room exists only once bob enters it, which happens after the tab has loaded.
        String later = newRoom("later");
        enter(bob, later, "bob");
        rooms.onRefresh();
        assertTrue("a pull reloads", shows(rooms, later));

        MenuItem search = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_searchv);
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery(name.substring(0, 12).toUpperCase(), false);
        assertTrue(AppDriver.waitFor(() -> position(rooms, quiet) < 0, 3000));
        assertTrue(position(rooms, busy) >= 0);
    }

    @Test
    public void theOccupantsDialogListsTheNicksAndItsButtonJoins() throws Exception {
        XMPPConnection bob = peer(newUser("b"));
        XMPPConnection carol = peer(newUser("c"));
        String room = newRoom("occ");
        enter(bob, room, "bob");
        enter(carol, room, "carol");
        RoomListFragment rooms = openRooms();
        assertTrue(shows(rooms, room));
        // positive_buttonx opens the occupants dialog; positive_button would join straight away.
        tap(rooms, room).findViewById(R.id.positive_buttonx).performClick();
        // The occupant list arrives after a query, so this waits for the latest dialog to contain
        // it.
        assertTrue(AppDriver.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.listisx) != null, 10000));
        Dialog occupants = ShadowDialog.getLatestDialog();
        ListView nicks = occupants.findViewById(R.id.listisx);
        assertEquals(2, nicks.getCount());
        // The server gives no fixed order, so both nicks are checked as a set.
        assertTrue(Arrays.asList(nicks.getItemAtPosition(0), nicks.getItemAtPosition(1)).containsAll(Arrays.asList("bob", "carol")));
        occupants.findViewById(R.id.joine_button).performClick();
        Activity chat = nextScreen(15000);
        assertEquals(ActivityChatDetails.class, chat.getClass());
        assertTrue(MelodyService.getInstance().getRoomChats(me).get(room).isJoined());
    }

    @Test
    public void theInfoDialogDownloadsAndShowsTheRoomAvatar() throws Exception {
        String room = newRoom("pic");
        enter(peer(newUser("b")), room, "bob");
        // the picture the server keeps for the room: /upload/avaterRoom/<hex of the JID>.jpg
        byte[] png = Files.readAllBytes(new File("src/main/res/drawable-xhdpi/avatar_group.png").toPath());
        // The server's file directory comes from FILES_RUN, with a fallback path. The file is
        // named by the hex of the room JID and is removed in the finally block.
        File stored = new File(System.getenv().getOrDefault("FILES_RUN", "/tmp/file-server"),
                "avaterRoom/" + MediaUtils.stringToHex(room) + ".jpg");
        Files.write(stored.toPath(), png);
        try {
            RoomListFragment rooms = openRooms();
            assertTrue(shows(rooms, room));
            row(rooms, room).findViewById(R.id.room_icon).performClick();
            Dialog info = ShadowDialog.getLatestDialog();
            assertEquals(StringUtils.parseName(room), AppDriver.texts(info.getWindow().getDecorView()).get(0));
            File saved = new File(AppPaths.avatarDir + "/" + room);
            // Waits for the full length first, so the byte comparison below does not read a
            // partial download.
            assertTrue("downloaded into the avatars", AppDriver.waitFor(() -> saved.length() == png.length, 10000));
            assertTrue(Arrays.equals(png, Files.readAllBytes(saved.toPath())));
            ImageView image = info.findViewById(R.id.image);
            // Shown means the image is a bitmap and the progress view is no longer visible.
            assertTrue("shown", AppDriver.waitFor(() -> image.getDrawable() instanceof BitmapDrawable
                    && info.findViewById(R.id.progresso).getVisibility() != android.view.View.VISIBLE, 10000));
        } finally {
            stored.delete();
        }
    }

    @Test
    public void theAddRoomDialogRefusesBadAndKnownNamesAndCreatesAndJoinsANewOne() throws Exception {
        // listed busiest first (busy, known), then added (new): an order the registry must sort
        String busy = newRoom("a");
        String known = newRoom("known");
        XMPPConnection bob = peer(newUser("b"));
        enter(bob, busy, "bob");
        enter(peer(newUser("c")), busy, "carol");
        enter(bob, known, "bob");
        RoomListFragment rooms = openRooms();
        assertTrue(shows(rooms, known) && shows(rooms, busy));
        rooms.getView().findViewById(R.id.fab_1).performClick();
        // Lets the dialog the floating button opens come up before it is read.
        AppDriver.run(100);
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText name = dialog.findViewById(R.id.room_name);
        // An empty name and a name containing "@" must each set an error on the field and leave
        // the dialog open.
        for (String bad : new String[] {"", "a@b"}) {
            name.setText(bad);
            dialog.findViewById(R.id.positive_button).performClick();
            assertNotNull(bad, name.getError());
            assertTrue(dialog.isShowing());
        }
        // The local name of a room that already exists: the app shows a toast and creates no room
        // chat for it.
        name.setText(StringUtils.parseName(known));
        dialog.findViewById(R.id.positive_button).performClick();
        AppDriver.run(2000);
        assertEquals("هذه الغرفة موجودة مسبقا", ShadowToast.getTextOfLatestToast());
        assertNull(MelodyService.getInstance().getRoomChats(me).get(known));

        // newRoom only makes a name, so this room does not exist yet and the app's join creates
        // it.
        String fresh = newRoom("new");
        rooms.getView().findViewById(R.id.fab_1).performClick();
        AppDriver.run(100);
        dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.room_name)).setText(StringUtils.parseName(fresh));
        dialog.findViewById(R.id.positive_button).performClick();
        Activity chat = nextScreen(15000);
        assertEquals(fresh, chat.getIntent().getStringExtra("jid"));
        MultiUserChat joined = MelodyService.getInstance().getRoomChats(me).get(fresh);
        // The app entered first, so the server makes it the owner.
        assertEquals("created: we own it", "owner", joined.getOccupant(fresh + "/" + joined.getNickname()).getAffiliation());
        List<RoomInfo> sorted = AppState.roomStore.sortedRooms;
        // Each JID must be strictly greater than the one before, so the list must also be free of
        // duplicates.
        for (int i = 1; i < sorted.size(); i++) {
            assertTrue("known rooms kept in order", sorted.get(i - 1).jid.compareTo(sorted.get(i).jid) < 0);
        }
    }
}
