/*
 * Exercises the room chat screen end to end: sending and receiving, the marked echo of the app's
 * own message, subject lines, notifications for messages naming the user, lines for occupant
 * joins, nick changes, affiliation and role changes, kicks, bans and leaves, and avatar fetching
 * by occupant address. A peer connection plays the other occupant, and RoomTest supplies room
 * creation, joining from the list, row lookup and the paused screen. One test calls
 * MucParticipantListener directly to check a join in a room the account does not track.
 */
package info.selvitia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import info.selvitia.android.AppPaths;
import info.selvitia.android.AvatarLoader;
import info.selvitia.android.Chats.ChatInfo;
import info.selvitia.android.incoming.MucParticipantListener;
import info.selvitia.android.nawrs.MelodyService;

import java.io.File;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.packet.VCard;
import org.junit.Test;

/** The room chat screen and the lines the room's events leave in it. */
public class RoomChatTest extends RoomTest {

    @Test
    public void messagesGoBothWaysWithEchoSubjectAndMention() throws Exception {
        XMPPConnection bob = peer(newUser("b"));
        String room = newRoom("talk");
        MultiUserChat bobs = enter(bob, room, "bob");
        Activity chat = joinFromList(room);
        String nick = MelodyService.getInstance().getRoomChats(me).get(room).getNickname();

        // Collects only the message with the sent body, so other room traffic is ignored.
        PacketCollector heard = bob.createPacketCollector(p -> p instanceof Message && "hi bob".equals(((Message) p).getBody()));
        ((EditText) chat.findViewById(R.id.chat_message)).setText("hi bob");
        chat.findViewById(R.id.chat_send).performClick();
        Message got = (Message) heard.nextResult(10000);
        // The room relays the message from the room address plus the app's nickname.
        assertEquals(room + "/" + nick, got.getFrom());
        // The server echoes the app's own room message back. The stored copy must be marked
        // archived with state stlam.
        assertTrue("own echo marked", AppDriver.waitFor(() -> MelodyService.getInstance().getMessages(me, room).stream()
                .anyMatch(m -> m.isArchived() && m.getState() == ChatInfo.MessageState.stlam), 10000));

        say(bobs, "hello room");
        assertTrue(showsRow(chat, "hello room"));
        bobs.changeSubject("plans");
        // A subject change leaves a row with a fixed label, a newline, then the subject.
        assertTrue(showsRow(chat, "موضوع الغرفة\nplans"));

        // away from the chat screen, a message naming us is notified
        screen.pause();
        say(bobs, "where is " + nick + "?");
        NotificationManager manager = (NotificationManager) AppDriver.app().getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(AppDriver.waitFor(() -> shadowOf(manager).getAllNotifications().size() == 1, 10000));
        Notification n = shadowOf(manager).getAllNotifications().get(0);
        // The notification text is the sender's nick, a colon and the body.
        assertEquals("bob:where is " + nick + "?", n.extras.getString(Notification.EXTRA_TEXT));
        say(bobs, "nothing for you");
        // Gives the second message time to arrive, so the count check below cannot pass merely
        // because it is early.
        AppDriver.run(1000);
        assertEquals("only mentions", 1, shadowOf(manager).getAllNotifications().size());
        assertEquals("bob:where is " + nick + "?", shadowOf(manager).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void occupantEventsLeaveLinesInTheRoomChat() throws Exception {
        String room = newRoom("events");
        String carol = newUser("c");
        String dave = newUser("d");
        MultiUserChat bobs = enter(peer(newUser("b")), room, "bob");
        Activity chat = joinFromList(room);
        // A join line reads this prefix, the role name, "] ", then the nick; for example join_a +
        // "[" + participant + "] carol".
        String joined = chat.getString(R.string.join_a) + "[";
        // Prefix of the lines for affiliation and role changes, followed by the new rank and the
        // nick.
        String now = "اصبح الآن\n";

        XMPPConnection carolConnection = peer(carol);
        MultiUserChat carols = enter(carolConnection, room, "carol");
        assertTrue(showsRow(chat, joined + chat.getString(R.string.participant) + "] carol"));
        carols.changeNickname("caro");
        // The nick-change line ends with the new nick followed by the old one.
        assertTrue(showsRow(chat, "قام بتغيراسمه الى:caro carol"));
        bobs.grantMembership(carol);
        // After the rename, later lines name carol by her new nick caro.
        assertTrue(showsRow(chat, now + chat.getString(R.string.member) + " caro"));
        bobs.kickParticipant("caro", "noise");
        // Kick and ban lines show the reason in parentheses before the nick.
        assertTrue(showsRow(chat, "تم طرده(noise) caro"));

        enter(peer(dave), room, "dave");
        assertTrue(showsRow(chat, joined + chat.getString(R.string.participant) + "] dave"));
        bobs.grantModerator("dave");
        assertTrue(showsRow(chat, now + chat.getString(R.string.moderator) + " dave"));
        bobs.banUser(dave, "spam");
        assertTrue(showsRow(chat, "تم فصله(spam) dave"));
        // Carol re-enters on her existing connection and leaves at once, producing the leave line.
        enter(carolConnection, room, "carol").leave();
        assertTrue(showsRow(chat, chat.getString(R.string.Leave_a) + " carol"));
    }

    @Test
    public void aJoinInARoomThisAccountDoesNotTrackLeavesNoLine() throws Exception {
        String alice = signIn();
        String room = newRoom("shared");
        MucParticipantListener.joinedRooms.put(room, ""); // as another account's join of the room leaves it
        // Calls the join handler directly with a full occupant address. No message may be stored
        // for the room.
        new MucParticipantListener(alice, room).joined(room + "/carol");
        assertTrue(MelodyService.getInstance().getMessages(alice, room).isEmpty());
    }

    @Test
    public void anOccupantsAvatarIsFetchedByHisRoomAddress() throws Exception {
        XMPPConnection bob = peer(newUser("b"));
        VCard card = new VCard();
        card.setAvatar(ProfileTest.png());
        card.save(bob);
        String room = newRoom("av");
        enter(bob, room, "bob");
        Activity chat = joinFromList(room);
        ImageView view = new ImageView(chat);
        // Gives the view a size before the avatar is loaded into it.
        view.setLayoutParams(new ViewGroup.LayoutParams(10, 10));
        AvatarLoader.loadAvatarAsync(chat, room + "/bob", view, false);
        // The cache file is named by the occupant address with "/" replaced by "%", so
        // "<room>/bob" is stored as "<room>%bob".
        File avatar = new File(AppPaths.avatarDir, room + "%bob");
        assertTrue(AppDriver.waitFor(avatar::exists, 15000));
    }
}
