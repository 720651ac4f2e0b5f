/*
 * Tests the friends list against a live server. It covers presence and status display, offline
 * friends after either sign-in path, adding by local name, and renaming, blocking, unblocking and
 * removing from a row's popup menu. It also covers a block that lasts through a restart, an
 * incoming friend request, a vCard avatar fetch, and ContactList.removeUserContacts. Peers act
 * through their own connections, and each check waits on the app's state (AppState.contacts, the
 * service's roster, the list rows), because every change arrives over the network. The say helper
 * uses a ping sent after a message as a barrier, so checks on stored bodies see every message sent
 * before it.
 */
package info.selvitia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import info.selvitia.android.AppPaths;
import info.selvitia.android.nawrs.MainActivity;
import info.selvitia.android.nawrs.MelodyService;
import info.selvitia.android.nawrs.rxsem;
import info.selvitia.android.roster.Contact;
import info.selvitia.android.talk.AppState;
import info.selvitia.android.talk.ContactList;

import java.io.File;

import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.RosterPacket;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.packet.VCard;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** The friends list, presence, and what can be done with friends. */
public class RosterTest extends FriendTest {

    @Test
    public void aFriendShowsWithHisPresenceAndStatusAndGoingAwayUpdatesTheList() throws Exception {
        signInWithFriend();
        MainActivity main = mainScreen();
        // The arguments are type, status text, priority and mode. The row is expected to show the
        // status text in parentheses.
        bob.sendPacket(new Presence(Presence.Type.available, "في العمل", 0, Presence.Mode.available));
        assertTrue(AppDriver.waitFor(() -> rosterRow(main, "(في العمل)") != null, 10000));
        assertTrue(AppDriver.texts(rosterRow(main, "(في العمل)")).contains("bob"));
        bob.sendPacket(new Presence(Presence.Type.available, "بالخارج", 0, Presence.Mode.away));
        assertTrue(AppDriver.waitFor(() -> rosterRow(main, "(بالخارج)") != null, 10000));
        ImageView icon = rosterRow(main, "(بالخارج)").findViewById(R.id.row_contact_status_icon);
        // Away mode must switch the row's icon to the away drawable.
        assertEquals(R.drawable.status_away, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    /** alice with two friends: bob online and carol offline. */
    private void twoFriends() throws Exception {
        alice = newUser("a");
        bobJid = newUser("b");
        bob = befriend(bobJid, "bob");
        // carol accepts the friendship and then goes offline, so the list holds one online friend
        // and one offline friend.
        befriend(newUser("c"), "carol").disconnect();
    }

    /** Both friends are listed without a pull, each with his presence. */
    private static void bothListed(Activity main) {
        MainActivity screen = (MainActivity) main;
        // No pull is made, so both rows must appear from the sign-in alone.
        assertTrue(AppDriver.waitFor(() -> rosterRow(screen, "carol") != null && rosterRow(screen, "bob") != null, 10000));
        ImageView bobIcon = rosterRow(screen, "bob").findViewById(R.id.row_contact_status_icon);
        assertEquals(R.drawable.status_online, shadowOf(bobIcon.getDrawable()).getCreatedFromResId());
        ImageView carolIcon = rosterRow(screen, "carol").findViewById(R.id.row_contact_status_icon);
        assertEquals(R.drawable.status_ofline, shadowOf(carolIcon.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void offlineFriendsAreListedAfterSigningInThroughTheSignInScreen() throws Exception {
        twoFriends();
        // The sign-in screen is filled and submitted by hand, as a user would.
        rxsem screen = Robolectric.buildActivity(rxsem.class).setup().get();
        ((EditText) screen.findViewById(R.id.signin_jid)).setText(alice);
        ((EditText) screen.findViewById(R.id.signin_password)).setText("secret");
        screen.findViewById(R.id.signin_button).performClick();
        // follow returns the screen the sign-in screen starts within 4 s.
        bothListed(AppDriver.follow(screen, 4000));
    }

    @Test
    public void offlineFriendsAreListedWhenTheMainScreenIsUpBeforeTheLogin() throws Exception {
        twoFriends();
        // A stored account lets the main screen's service sign in by itself, without the sign-in
        // screen.
        storeAccount(alice, "secret");
        // Android brings the task back on the main screen, which starts the service itself
        bothListed(mainScreen());
    }

    /** The add-friend dialog of the main menu, filled with jid. */
    private static void addFriend(MainActivity main, String jid) {
        shadowOf(main).clickMenuItem(R.id.add);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.userjid)).setText(jid);
        dialog.findViewById(R.id.positive_button).performClick();
    }

    @Test
    public void aFriendAddedByHisNameIsAskedForHisPresence() throws Exception {
        String alice = signIn();
        String bobJid = newUser("b");
        XMPPConnection bob = peer(bobJid);
        // Manual mode stops bob's client from accepting on its own; the test sends the subscribed
        // presence itself.
        bob.getRoster().setSubscriptionMode(Roster.SubscriptionMode.manual);
        MainActivity main = mainScreen();
        // Only the local part is typed. The contact must still be stored under bob's full JID.
        addFriend(main, StringUtils.parseName(bobJid));
        assertTrue("listed as a new addition", AppDriver.waitFor(() -> AppState.contacts.get(bobJid) != null, 10000));
        Presence accept = new Presence(Presence.Type.subscribed);
        accept.setTo(alice);
        bob.sendPacket(accept);
        assertTrue("bob accepted and is online", AppDriver.waitFor(
                () -> AppState.contacts.get(bobJid).status == 1, 10000));
        assertNotNull(MelodyService.getInstance().getRoster(alice).getEntry(bobJid));
        assertNotNull(rosterRow(main, bobJid));
    }

    /** Chooses an item of the popup menu of the friends-list row that shows text. */
    private static void rowMenu(MainActivity main, String text, int item) {
        // Opens the row's popup menu and finds the menu's ListView inside the latest popup window.
        // It clicks the entry whose item id matches, and fails if there is none.
        rosterRow(main, text).findViewById(R.id.row_contact_menu).performClick();
        AppDriver.run(100);
        ListView items = list(shadowOf(AppDriver.app()).getLatestPopupWindow().getContentView());
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (((MenuItem) items.getAdapter().getItem(i)).getItemId() == item) {
                items.performItemClick(null, i, i);
                AppDriver.run(100);
                return;
            }
        }
        throw new AssertionError("no such menu item");
    }

    /**
     * A depth-first search that returns the first ListView at or below view, or null when there is
     * none.
     */
    private static ListView list(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView found = list(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** A peer sends text; returns once the app has handled it (a ping behind it is answered). */
    private void say(XMPPConnection from, String text) throws Exception {
        // The message is addressed to alice's bare JID.
        Message m = new Message(alice, Message.Type.chat);
        m.setBody(text);
        from.sendPacket(m);
        // The ping goes to the app's resource after the message, from the same connection, so its
        // answer shows the message before it has been received. The pong is matched by packet ID.
        other.melody.xmpp.packet.Ping ping = new other.melody.xmpp.packet.Ping();
        ping.setTo(alice + "/MeloDyTalk");
        org.jivesoftware.smack.PacketCollector pong = from.createPacketCollector(
                new org.jivesoftware.smack.filter.PacketIDFilter(ping.getPacketID()));
        from.sendPacket(ping);
        // Fails if no answer comes within 5 s.
        assertNotNull(pong.nextResult(5000));
        AppDriver.run(100);
    }

    @Test
    public void aFriendCanBeRenamedBlockedUnblockedAndRemoved() throws Exception {
        signInWithFriend();
        MainActivity main = mainScreen();
        assertTrue(AppDriver.waitFor(() -> rosterRow(main, "bob") != null, 10000));

        rowMenu(main, "bob", R.id.action_edit);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.username)).setText("بوب");
        dialog.findViewById(R.id.positive_button).performClick();
        assertTrue(AppDriver.waitFor(
                () -> "بوب".equals(MelodyService.getInstance().getRoster(alice).getEntry(bobJid).getName()), 10000));
        assertTrue(AppDriver.waitFor(() -> rosterRow(main, "بوب") != null, 5000));

        // The same menu item toggles: the first choice blocks and the second unblocks. Only the
        // message sent after unblocking may be stored.
        rowMenu(main, "بوب", R.id.block);
        say(bob, "محظور");
        rowMenu(main, "بوب", R.id.block);
        say(bob, "مسموح");
        assertEquals("[مسموح]", IncomingTest.bodies(bobJid).toString());

        rowMenu(main, "بوب", R.id.action_remove);
        // Removal is checked in the service's roster, in AppState.contacts and in the list rows.
        assertTrue(AppDriver.waitFor(() -> MelodyService.getInstance().getRoster(alice).getEntry(bobJid) == null, 10000));
        assertNull(AppState.contacts.get(bobJid));
        assertTrue(AppDriver.waitFor(() -> rosterRow(main, "بوب") == null, 5000));
    }

    /** The app's process starts again with its preferences kept (a new MeloDyTalkApp) and signs in. */
    private static void startAnew() {
        // The service is disconnected and stopped, then the application's onCreate and the service
        // run again. Kept preferences carry the account, so the wait for a connection shows that
        // it signed in again.
        MelodyService.getInstance().disconnect();
        AppDriver.stopServices();
        AppDriver.app().onCreate();
        AppDriver.app().startService(new Intent(AppDriver.app(), MelodyService.class));
        assertTrue(AppDriver.waitFor(() -> MelodyService.getInstance().isConnected(), 15000));
    }

    @Test
    public void aBlockLastsUntilUnblockedWhenTheAppStartsAnew() throws Exception {
        signInWithFriend();
        String carolJid = newUser("c");
        XMPPConnection carol = peer(carolJid);
        MainActivity main = mainScreen();
        assertTrue(AppDriver.waitFor(() -> rosterRow(main, "bob") != null, 10000));
        rowMenu(main, "bob", R.id.block);
        // The restart comes between the block and the messages, so the block must be read back
        // from what was kept.
        startAnew();
        say(bob, "محظور");
        // carol's message is stored, which shows that the restarted app handles messages and that
        // only bob's is dropped.
        say(carol, "مسموح");
        assertEquals("[]", IncomingTest.bodies(bobJid).toString());
        assertEquals("[مسموح]", IncomingTest.bodies(carolJid).toString());

        MainActivity again = mainScreen();
        assertTrue(AppDriver.waitFor(() -> rosterRow(again, "bob") != null, 10000));
        rowMenu(again, "bob", R.id.block);
        // Unblocking must also survive a restart.
        startAnew();
        say(bob, "مرحبا");
        assertEquals("[مرحبا]", IncomingTest.bodies(bobJid).toString());
    }

    @Test
    public void aFriendRequestIsShownAndAcceptedByAddingTheFriend() throws Exception {
        String alice = signIn();
        String bobJid = newUser("b");
        XMPPConnection bob = peer(bobJid);
        MainActivity main = mainScreen();
        // bob adds alice, which sends her a subscription request.
        bob.getRoster().createEntry(alice, "alice", null);
        String request = main.getString(R.string.friendrequest);
        assertTrue(AppDriver.waitFor(() -> rosterRow(main, request) != null, 10000));
        // Gives the notification a second to be posted before the first one is read.
        AppDriver.run(1000);
        NotificationManager manager = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(manager).getAllNotifications().get(0);
        assertEquals(request, shown.extras.getString(Notification.EXTRA_TITLE));
        // bob's entry stays at none until the user accepts.
        assertEquals("not accepted before the user does", RosterPacket.ItemType.none, bob.getRoster().getEntry(alice).getType());

        // Accepting means adding bob back; the subscription becomes mutual and bob then sees alice
        // available.
        addFriend(main, bobJid);
        assertTrue(AppDriver.waitFor(() -> bob.getRoster().getEntry(alice).getType() == RosterPacket.ItemType.both
                && bob.getRoster().getPresence(alice).isAvailable(), 10000));
    }

    @Test
    public void aFriendsAvatarIsFetchedByVCardIntoTheAvatarFolder() throws Exception {
        signInWithFriend();
        VCard card = new VCard();
        // A short byte array as the avatar; the test checks only its length and the file's path.
        byte[] picture = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
        card.setAvatar(picture);
        card.save(bob);
        new File(AppPaths.avatarDir).mkdirs();
        // another contact's avatar, whose file name contains bob's JID
        new File(AppPaths.avatarDir, "x" + bobJid).createNewFile();
        MainActivity main = mainScreen();
        // The pull fetches bob's vCard and writes its avatar into the avatar folder.
        rosterFragment(main).onRefresh();
        File avatar = new File(AppPaths.avatarDir, bobJid);
        // The file name is exactly bob's JID, and it must end up the size of the stored picture, 7
        // bytes.
        assertTrue(AppDriver.waitFor(() -> avatar.length() == picture.length, 15000));
        assertTrue(AppDriver.waitFor(() -> avatar.getPath().equals(AppState.contacts.get(bobJid).avatarPath), 5000));
    }

    @Test
    public void removingTheUserContactsRemovesEachOfThemAndKeepsTheRoom() {
        // Two user contacts and one room contact, told apart by "conference" in the JID.
        ContactList list = new ContactList();
        for (String jid : new String[] {"a@chat.example", "b@chat.example", "r@conference.chat.example"}) {
            Contact c = new Contact();
            c.jid = jid;
            c.name = jid;
            c.type = jid.contains("conference") ? Contact.ChatType.room : Contact.ChatType.user;
            list.add(c);
        }
        // After the call, only the room contact is left in the list.
        list.removeUserContacts(MelodyService.getInstance());
        assertEquals(1, list.contacts.size());
        assertNotNull(list.get("r@conference.chat.example"));
    }
}
