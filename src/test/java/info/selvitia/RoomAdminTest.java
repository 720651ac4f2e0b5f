/*
 * Tests room administration driven from the room chat screen: the affiliation and role menu, the
 * management screen with owner, member and outcast tabs, invitations, kick and ban. messageOption
 * finds a chat row by its text and picks an item from that row's popup menu. affiliationMenu and
 * choose read and click the dialog that follows, and reason fills the reason dialog. Results are
 * checked from the peer's own MultiUserChat through becomes, or from the management screen's lists
 * through jids. adminSenders records which threads send admin and owner requests on the app's
 * connection, and offTheUiThread checks that the main looper thread was not among them.
 */
package info.selvitia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import info.selvitia.android.nawrs.MelodyService;
import info.selvitia.android.room.MucMembersFragment;
import info.selvitia.android.room.MucOutcastsFragment;
import info.selvitia.android.room.MucOwnersFragment;
import info.selvitia.android.room.Owner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.OrFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.muc.Affiliate;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.Occupant;
import org.jivesoftware.smackx.packet.MUCAdmin;
import org.jivesoftware.smackx.packet.MUCOwner;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Room administration from the room chat screen. */
public class RoomAdminTest extends RoomTest {

    /** Taps the row showing text, then the popup menu item titled item. */
    private static void messageOption(Activity chat, String text, int item) {
        assertTrue(showsRow(chat, text));
        ListView list = chat.findViewById(R.id.chat_list);
        // Finds the index of the first row containing the text. showsRow above has already
        // asserted that such a row exists, so get() has a value.
        int at = rows(chat).stream().filter(r -> r.contains(text)).map(rows(chat)::indexOf).findFirst().get();
        // Builds the row's view from the adapter instead of taking the list's child, so the row
        // need not be laid out. Clicking its thread area opens the popup.
        list.getAdapter().getView(at, null, list).findViewById(R.id.lyt_thread).performClick();
        PopupWindow popup = shadowOf(AppDriver.app()).getLatestPopupWindow();
        // The popup's content is a view tree. menuList digs out the ListView that holds the menu
        // items.
        ListView items = menuList(popup.getContentView());
        String title = chat.getString(item);
        for (int i = 0; i < items.getCount(); i++) {
            if (title.equals(((MenuItem) items.getAdapter().getItem(i)).getTitle().toString())) {
                // Clicks by position with a null view and the position as id. The looper then runs
                // so the chosen action shows its dialog or takes effect.
                items.performItemClick(null, i, i);
                AppDriver.run(100);
                return;
            }
        }
        // Reached only when no menu item has the title, so a missing option fails the test by
        // name.
        throw new AssertionError("no option " + title);
    }

    /**
     * Depth-first, pre-order search that returns the first ListView found, or null if there is
     * none. The loop condition rechecks for ViewGroup, so a leaf that is not a list ends it at
     * once.
     */
    private static ListView menuList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView found = menuList(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Opens the affiliation menu of the occupant who said text; returns its options. */
    private static List<String> affiliationMenu(Activity chat, String text) {
        messageOption(chat, text, R.string.chat_affiliation);
        // The items' toString values are their visible labels. The tests compare their count
        // against what the user's own affiliation allows.
        ListView options = ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        List<String> out = new ArrayList<>();
        for (int i = 0; i < options.getCount(); i++) {
            out.add(options.getItemAtPosition(i).toString());
        }
        return out;
    }

    /** Picks option of the affiliation menu on screen. */
    private static void choose(Activity chat, int option) {
        ListView options = ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        String title = chat.getString(option);
        for (int i = 0; i < options.getCount(); i++) {
            if (title.equals(options.getItemAtPosition(i).toString())) {
                options.performItemClick(null, i, i);
                AppDriver.run(300);
                return;
            }
        }
        throw new AssertionError("no option " + title);
    }

    /** Waits until bob's room shows nick as "affiliation/role" starting with expected. */
    private static boolean becomes(MultiUserChat bobs, String nick, String expected) {
        // Matches by prefix. For example, affiliation member and role participant give
        // "member/participant", and "none/" matches any role. Polls for up to 10 s.
        return AppDriver.waitFor(() -> {
            Occupant o = bobs.getOccupant(bobs.getRoom() + "/" + nick);
            return (o.getAffiliation() + "/" + o.getRole()).startsWith(expected);
        }, 10000);
    }

    /** Records the threads that the app's connection sends room admin and owner requests from. */
    private List<Thread> adminSenders() {
        // A copy-on-write list, because the interceptor adds from whatever thread sends while the
        // test thread reads. The interceptor only records and stays on the connection for the rest
        // of the test.
        List<Thread> senders = new CopyOnWriteArrayList<>();
        MelodyService.getInstance().getConnection(me).addPacketInterceptor(p -> senders.add(Thread.currentThread()),
                new OrFilter(new PacketTypeFilter(MUCAdmin.class), new PacketTypeFilter(MUCOwner.class)));
        return senders;
    }

    private static boolean offTheUiThread(List<Thread> senders) {
        // False when nothing was sent. So a check passes only if at least one request was captured
        // and none came from the main looper's thread.
        return !senders.isEmpty() && !senders.contains(Looper.getMainLooper().getThread());
    }

    private static List<String> jids(Activity owner, Class<? extends Fragment> tab) {
        // Looks for the Owner screen's fragment of the given tab class and reads its Affiliate
        // rows. It returns an empty list while that fragment is absent, so the caller's waitFor
        // keeps retrying.
        for (Fragment f : ((Owner) owner).getSupportFragmentManager().getFragments()) {
            if (tab.isInstance(f)) {
                ListView list = f.getView().findViewById(R.id.muc);
                List<String> out = new ArrayList<>();
                for (int i = 0; i < list.getCount(); i++) {
                    out.add(((Affiliate) list.getItemAtPosition(i)).getJid());
                }
                return out;
            }
        }
        return new ArrayList<>();
    }

    @Test
    public void theAffiliationMenuMakesAMemberAndTheAdminScreenListsAndRefreshes() throws Exception {
        XMPPConnection bob = peer(newUser("b"));
        String carol = newUser("c");
        String dave = newUser("d");
        String room = newRoom("admin");
        MultiUserChat bobs = enter(bob, room, "bob");
        Activity chat = joinFromList(room);
        // Bob created the room; making the app's account an owner gives it the full menu of 8
        // options.
        bobs.grantOwnership(me);
        say(enter(peer(carol), room, "carol"), "hi all");

        assertEquals(8, affiliationMenu(chat, "hi all").size());
        choose(chat, R.string.Grantmember);
        assertTrue(becomes(bobs, "carol", "member/participant"));

        // Recording starts before the management screen opens, so the list requests it sends are
        // captured.
        List<Thread> senders = adminSenders();
        shadowOf(chat).clickMenuItem(R.id.chat_room_manage);
        Activity owner = nextScreen(5000);
        // The owners tab must list both the app's account and bob's bare address.
        assertTrue(AppDriver.waitFor(() -> jids(owner, MucOwnersFragment.class).containsAll(
                Arrays.asList(me, StringUtils.parseBareAddress(bob.getUser()))), 10000));
        assertTrue(AppDriver.waitFor(() -> jids(owner, MucMembersFragment.class).contains(carol), 10000));
        assertTrue("the lists are asked for off the UI thread", offTheUiThread(senders));
        // another owner's change reaches the open screen
        enter(peer(dave), room, "dave");
        // This change comes from bob's connection, not from the app, yet the open members tab must
        // pick it up.
        bobs.grantMembership(dave);
        assertTrue(AppDriver.waitFor(() -> jids(owner, MucMembersFragment.class).contains(dave), 10000));
    }

    @Test
    public void theMenuOffersWhatOwnAffiliationAllowsAndEachOptionTakesEffect() throws Exception {
        XMPPConnection bob = peer(newUser("b"));
        String carol = newUser("c");
        String dave = newUser("d");
        String room = newRoom("ranks");
        MultiUserChat bobs = enter(bob, room, "bob");
        Activity chat = joinFromList(room);
        say(enter(peer(carol), room, "carol"), "hello");

        // With no affiliation of its own, the app offers only 2 options for an occupant.
        assertEquals(2, affiliationMenu(chat, "hello").size());
        // The toast count is reset so the refused request can be counted exactly once.
        ShadowToast.reset();
        choose(chat, R.string.Pulltherighttospeak);
        assertEquals("refused: shown as a toast", 1, ShadowToast.shownToastCount());
        // The refusal leaves carol unchanged, still with no affiliation and a voice.
        assertTrue(becomes(bobs, "carol", "none/participant"));

        // a real JID needed for affiliations is shown to moderators of occupants who join later
        bobs.grantAdmin(me);
        say(enter(peer(dave), room, "dave"), "hey");
        // As admin, the app sees 4 options for an occupant who joined after the grant.
        assertEquals(4, affiliationMenu(chat, "hey").size());
        choose(chat, R.string.Grantmember);
        assertTrue(becomes(bobs, "dave", "member/participant"));

        bobs.grantOwnership(me);
        // steps and after are paired by index, and each expected state follows from the previous
        // step. For example, revoking admin from admin/moderator returns dave to
        // member/participant, and the last step ends with no affiliation, with "none/" matching
        // any role.
        int[] steps = {R.string.Pulltherighttospeak, R.string.Granttherighttospeak, R.string.Grantadmin,
            R.string.Pulladmin, R.string.Grantowner, R.string.PullOnwer, R.string.Membershipwithdrawal};
        String[] after = {"member/visitor", "member/participant", "admin/moderator", "member/participant",
            "owner/moderator", "admin/moderator", "none/"};
        for (int i = 0; i < steps.length; i++) {
            assertEquals(8, affiliationMenu(chat, "hey").size());
            choose(chat, steps[i]);
            assertTrue(after[i], becomes(bobs, "dave", after[i]));
        }
    }

    @Test
    public void inviteKickAndBanFromTheRoomChatScreen() throws Exception {
        String bob = newUser("b");
        XMPPConnection bobConnection = peer(bob);
        String carol = newUser("c");
        String room = newRoom("rules");
        MultiUserChat bobs = enter(bobConnection, room, "bob");
        Activity chat = joinFromList(room);
        bobs.grantOwnership(me);
        BlockingQueue<String> invited = new LinkedBlockingQueue<>();
        // The listener queues the room address of each invitation bob receives.
        MultiUserChat.addInvitationListener(bobConnection, (conn, r, inviter, reason, password, message) -> invited.add(r));
        // Putting bob in the roster makes him the only entry the invite dialog lists. The looper
        // run lets the roster update arrive.
        MelodyService.getInstance().setRosterEntry(me, bob, "bob", "");
        AppDriver.run(500);

        shadowOf(chat).clickMenuItem(R.id.chat_room_invite);
        android.app.AlertDialog friends = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(1, friends.getListView().getCount());
        friends.getListView().performItemClick(null, 0, 0);
        // poll returns null after 10 s, which fails the equality check.
        assertEquals(room, invited.poll(10, TimeUnit.SECONDS));

        XMPPConnection carolConnection = peer(carol);
        say(enter(carolConnection, room, "carol"), "one");
        // Recording starts before the kick, so the kick, the ban and the list requests are all
        // checked.
        List<Thread> senders = adminSenders();
        messageOption(chat, "one", R.string.chat_kick);
        reason("too loud");
        assertTrue(AppDriver.waitFor(() -> bobs.getOccupant(room + "/carol") == null, 10000));

        // A kicked occupant may rejoin, so carol re-enters on the same connection to be banned.
        say(enter(carolConnection, room, "carol"), "two");
        messageOption(chat, "two", R.string.chat_ban);
        reason("enough");
        assertTrue(AppDriver.waitFor(() -> bobs.getOccupant(room + "/carol") == null, 10000));
        shadowOf(chat).clickMenuItem(R.id.chat_room_manage);
        Activity owner = nextScreen(5000);
        ((ViewPager) owner.findViewById(R.id.owner_pager)).setCurrentItem(2);
        assertTrue(AppDriver.waitFor(() -> jids(owner, MucOutcastsFragment.class).contains(carol), 10000));
        assertTrue("kick, ban and lists are sent off the UI thread", offTheUiThread(senders));
    }

    @Test
    public void aMembershipOptionForAnOccupantWhoLeftSendsNothing() throws Exception {
        XMPPConnection bob = peer(newUser("b"));
        String room = newRoom("gone");
        MultiUserChat bobs = enter(bob, room, "bob");
        Activity chat = joinFromList(room);
        bobs.grantOwnership(me);
        MultiUserChat carols = enter(peer(newUser("c")), room, "carol");
        say(carols, "bye");
        // The menu is opened while carol is still present. She then leaves before an option is
        // chosen.
        assertEquals(8, affiliationMenu(chat, "bye").size());
        carols.leave();
        MultiUserChat mine = MelodyService.getInstance().getRoomChats(me).get(room);
        // Waits until the app's own room object no longer lists carol, so the choice below targets
        // an occupant who is gone.
        assertTrue(AppDriver.waitFor(() -> mine.getOccupant(room + "/carol") == null, 10000));
        choose(chat, R.string.Grantmember);
        // getMembers asks the server, so an empty result shows no membership grant went out.
        assertTrue(bobs.getMembers().isEmpty());
    }

    /** Types reason into the reason dialog on screen and confirms it. */
    private static void reason(String text) {
        // The reason is typed into the dialog's nick_edit field, then the positive button sends
        // the request.
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.nick_edit)).setText(text);
        ((android.app.AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.run(300);
    }
}
