/*
 * Feeds packets to the signed-in app, mostly from a peer on the chat server and twice straight
 * into IncomingMessageListener.processPacket, and checks what follows: stored msg rows, a
 * notification, replies to the peer, state shown on screens and events sent to AppState listeners.
 * bodies and column read the message table through MelodyProvider ordered by _id, so their lists
 * come oldest first. The local message builder differs from the inherited one only by taking the
 * message type. Tests that need a roster friend start with signInWithFriend; the others use signIn
 * and a fresh peer.
 */
package info.selvitia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;

import info.selvitia.android.ChatStore;
import info.selvitia.android.MemberAdapter.profail.PageProfailShow;
import info.selvitia.android.Chats.ActivityChatDetails;
import info.selvitia.android.Chats.ChatInfo;
import info.selvitia.android.Chats.MediaUtils;
import info.selvitia.android.dbsqlitfor.MelodyProvider;
import info.selvitia.android.incoming.IncomingMessageListener;
import info.selvitia.android.nawrs.MelodyService;
import info.selvitia.android.roster.Contact;
import info.selvitia.android.talk.AppState;
import info.selvitia.android.talk.EventListener;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.filter.PacketExtensionFilter;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smackx.ChatState;
import org.jivesoftware.smackx.packet.ChatStateExtension;
import org.junit.Test;
import org.robolectric.Robolectric;

import other.melody.xmpp.packet.Ping;
import other.melody.xmpp.packet.ReceiptExtension;

/** What the app does with what arrives from the server. */
public class IncomingTest extends FriendTest {

    /** The bodies stored in the msg table for a chat, oldest first. */
    static List<String> bodies(String jid) {
        return column(jid, "body");
    }

    /**
     * Returns the column's value for each row of the chat, ordered by _id; each call queries the
     * store again, so waiting loops see new rows.
     */
    private static List<String> column(String jid, String column) {
        Cursor c = AppDriver.app().getContentResolver().query(MelodyProvider.MESSAGES_URI, new String[] {column},
                "jid = ?", new String[] {jid}, "_id");
        List<String> out = new ArrayList<>();
        while (c.moveToNext()) {
            out.add(c.getString(0));
        }
        c.close();
        return out;
    }

    /**
     * Unlike the inherited builder, takes the type, so normal, error and groupchat messages can be
     * sent too.
     */
    private static Message message(String to, Message.Type type, String id, String body) {
        Message m = new Message(to, type);
        m.setPacketID(id);
        m.setBody(body);
        return m;
    }

    /**
     * An incoming chat message is stored, shown as a notification, and its receipt request
     * answered with the message id.
     */
    @Test
    public void aChatMessageIsStoredNotifiedAndItsReceiptAnswered() throws Exception {
        String alice = signIn();
        String bobJid = newUser("b");
        XMPPConnection bob = peer(bobJid);
        // The collector is made before sending so a quick receipt is not missed.
        PacketCollector receipts = bob.createPacketCollector(new PacketExtensionFilter("received", "urn:xmpp:receipts"));
        Message hello = message(alice, Message.Type.chat, "4242", "مرحبا");
        hello.addExtension(new ReceiptExtension("request", null));
        bob.sendPacket(hello);
        // Storage happens asynchronously, so the test waits for the body to appear.
        assertTrue(AppDriver.waitFor(() -> bodies(bobJid).contains("مرحبا"), 10000));
        NotificationManager manager = (NotificationManager) AppDriver.app().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(manager).getAllNotifications().get(0);
        // The notification's title is the sender's JID and its text the body.
        assertEquals(bobJid, shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("مرحبا", shown.extras.getString(Notification.EXTRA_TEXT));
        Message receipt = (Message) receipts.nextResult(5000);
        // The receipt's id must be the original packet id 4242.
        assertEquals("4242", ((ReceiptExtension) receipt.getExtension("urn:xmpp:receipts")).getId());
    }

    @Test
    public void receiptsReadMarkersAndChatStatesReachTheOpenChat() throws Exception {
        signInWithFriend();
        // The chat screen is open for bob so the composing state has a subtitle to set.
        ActivityChatDetails chat = Robolectric.buildActivity(ActivityChatDetails.class,
                new Intent().putExtra("jid", bobJid)).setup().get();
        Contact contact = AppState.contacts.get(bobJid);
        // A sent message with id 777 in state send is stored; the receipt and read marker below
        // refer to that id.
        ChatStore.add(new ChatInfo("777", MediaUtils.currentTimestamp(), contact, "هل وصلت؟", true, "msg",
                ChatInfo.MessageState.send, false, false, null, null, null, 0));
        Message receipt = message(alice, Message.Type.chat, "777", null);
        receipt.addExtension(new ReceiptExtension("received", "777"));
        bob.sendPacket(receipt);
        // A receipt under 777 sets the received column to stlam, and the reding marker later sets
        // it to red.
        assertTrue(AppDriver.waitFor(() -> column(bobJid, "received").contains("stlam"), 10000));
        Message read = message(alice, Message.Type.chat, "777", null);
        read.addExtension(new DefaultPacketExtension("reding", "reding"));
        bob.sendPacket(read);
        assertTrue(AppDriver.waitFor(() -> column(bobJid, "received").contains("red"), 10000));
        // The service's in-memory copy of the message moves to state red as well.
        assertEquals(ChatInfo.MessageState.red, MelodyService.getInstance().getMessages(alice, bobJid).get(0).getState());

        Message typing = message(alice, Message.Type.chat, "778", null);
        typing.addExtension(new ChatStateExtension(ChatState.composing));
        bob.sendPacket(typing);
        String composing = chat.getString(R.string.chat_composing);
        assertTrue(AppDriver.waitFor(() -> composing.contentEquals(chat.getSupportActionBar().getSubtitle()), 10000));
    }

    @Test
    public void pingsAreAnsweredAndErrorMessagesAnnounced() throws Exception {
        String alice = signIn();
        XMPPConnection bob = peer(newUser("b"));
        Ping ping = new Ping();
        // Addressed to the app's full JID with resource MeloDyTalk; the collector filtered by the
        // ping's id catches the answer.
        ping.setTo(alice + "/MeloDyTalk");
        PacketCollector pong = bob.createPacketCollector(new PacketIDFilter(ping.getPacketID()));
        bob.sendPacket(ping);
        // A RESULT IQ means the app answered the ping.
        assertEquals(IQ.Type.RESULT, ((IQ) pong.nextResult(5000)).getType());

        // A thread-safe list lets the listener append while the waiting loop reads it.
        List<String> errors = new java.util.concurrent.CopyOnWriteArrayList<>();
        AppState.listeners.addListener(new EventListener() {
            @Override
            public void onEvent(int event, String name, Bundle data, ChatInfo info) {
                // Each event the listener gets records its msg string.
                errors.add(data.getString("msg"));
            }
        }, 64);
        Message error = message(alice + "/MeloDyTalk", Message.Type.error, "9", null);
        // The error carries item_not_found with a text, which the app must pass on as an event's
        // msg.
        error.setError(new XMPPError(XMPPError.Condition.item_not_found, "لا توجد غرفة بهذا الاسم"));
        bob.sendPacket(error);
        assertTrue(AppDriver.waitFor(() -> errors.contains("لا توجد غرفة بهذا الاسم"), 10000));
    }

    @Test
    public void aFriendCountRequestIsAnsweredWithTheNumberOfFriends() throws Exception {
        signInWithFriend();
        PacketCollector replies = bob.createPacketCollector(new MessageTypeFilter(Message.Type.normal));
        Message test = message(alice, Message.Type.normal, "31", null);
        // A normal message with the test property asks for alice's friend count.
        test.setProperty("test", 5);
        bob.sendPacket(test);
        Message reply = (Message) replies.nextResult(5000);
        assertEquals(alice, reply.getThread());
        // The answer is a normal message whose thread is alice and whose only property is mael1.
        assertEquals("[mael1]", reply.getPropertyNames().toString());
    }

    @Test
    public void aProfileAsksTheFriendForHisCountAndShowsTheAnswer() throws Exception {
        signInWithFriend();
        // bob answers every normal message with mael3 set to 4 and his JID as thread.
        bob.addPacketListener(request -> {
            Message answer = message(request.getFrom(), Message.Type.normal, "32", null);
            answer.setProperty("mael3", 4);
            answer.setThread(bobJid);
            bob.sendPacket(answer);
        }, new MessageTypeFilter(Message.Type.normal));
        Presence withCaps = new Presence(Presence.Type.available);
        // toXML is overridden so the presence carries an entity-caps element with a node and a
        // version, which the app records for bob.
        withCaps.addExtension(new DefaultPacketExtension("c", "http://jabber.org/protocol/caps") {
            @Override
            public String toXML() {
                return "<c xmlns='http://jabber.org/protocol/caps' node='http://chat.example/caps' ver='1.0'/>";
            }
        });
        bob.sendPacket(withCaps);
        // Waiting for the caps node makes sure the app has seen bob's presence before the profile
        // opens.
        assertTrue(AppDriver.waitFor(() -> MelodyService.getInstance().getCapsNode(alice, bobJid) != null, 10000));
        Robolectric.buildActivity(PageProfailShow.class, new Intent().putExtra("jid", bobJid)).setup();
        // The wait's result is ignored; the assertion below checks the view after it.
        AppDriver.waitFor(() -> "3".contentEquals(PageProfailShow.friendNumberView.getText()), 10000);
        assertEquals("3", PageProfailShow.friendNumberView.getText().toString());
    }

    @Test
    public void withPrivateChatClosedAMessageIsAnsweredAndNotStored() throws Exception {
        // The nutmsgz preference is set before signIn, so the app starts with private chat closed;
        // commit writes it at once.
        PreferenceManager.getDefaultSharedPreferences(AppDriver.app()).edit().putBoolean("nutmsgz", true).commit();
        String alice = signIn();
        String bobJid = newUser("b");
        XMPPConnection bob = peer(bobJid);
        PacketCollector replies = bob.createPacketCollector(new MessageTypeFilter(Message.Type.chat));
        bob.sendPacket(message(alice, Message.Type.chat, "5", "مرحبا"));
        Message reply = (Message) replies.nextResult(5000);
        assertNotNull(reply);
        // The answer is a notice with the subject the test asserts.
        assertEquals("تنبيه:", reply.getSubject());
        // Gives any storage time to run before checking that nothing was stored.
        AppDriver.run(200);
        assertEquals(0, bodies(bobJid).size());
    }

    @Test
    public void serverMessagesSetTheFundsOrAreHiddenWhenAsked() {
        // Packets are passed straight to processPacket, with no connection and an empty account
        // string.
        IncomingMessageListener listener = new IncomingMessageListener(MelodyService.getInstance(), null, "");
        listener.processPacket(fromServer("your funds 250"));
        // A server message carrying an amount sets funds, here 250.
        assertEquals(250, Integer.parseInt(IncomingMessageListener.funds));

        // With zngarmsg true the first server message is not stored; with it false again the
        // second one is, so only that body is under the server's JID.
        PreferenceManager.getDefaultSharedPreferences(AppDriver.app()).edit().putBoolean("zngarmsg", true).commit();
        listener.processPacket(fromServer("صيانة الخادم الليلة"));
        PreferenceManager.getDefaultSharedPreferences(AppDriver.app()).edit().putBoolean("zngarmsg", false).commit();
        listener.processPacket(fromServer("عادت الخدمة"));
        AppDriver.run(200);
        assertEquals("[عادت الخدمة]", bodies("chat.example").toString());
    }

    @Test
    public void aChatStateOfUnknownNameLeavesTheMessageStored() throws Exception {
        String alice = signIn();
        String bobJid = newUser("b");
        XMPPConnection bob = peer(bobJid);
        Message m = message(alice, Message.Type.chat, "7", "hello");
        // A chatstates element of unknown name must not keep the message from being stored.
        m.addExtension(new DefaultPacketExtension("typing", "http://jabber.org/protocol/chatstates"));
        bob.sendPacket(m);
        assertTrue(AppDriver.waitFor(() -> bodies(bobJid).contains("hello"), 10000));
    }

    @Test
    public void withPrivateChatClosedOnBothSidesTheNoticeIsShownNotAnswered() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(AppDriver.app()).edit().putBoolean("nutmsgz", true).commit();
        String alice = signIn();
        String bobJid = newUser("b");
        XMPPConnection bob = peer(bobJid);
        PacketCollector replies = bob.createPacketCollector(new MessageTypeFilter(Message.Type.chat));
        // what bob's copy of the app sends, his private chat being closed too
        Message notice = message(alice, Message.Type.chat, "6", "الدردشة الخاصة مغلقة حاليا\nمن الطرف الاخر");
        // The subject is the one the app's own notice carries; this notice is stored once and not
        // answered.
        notice.setSubject("تنبيه:");
        bob.sendPacket(notice);
        assertTrue(AppDriver.waitFor(() -> bodies(bobJid).size() == 1, 10000));
        // Waits one second for a reply and expects none.
        assertNull(replies.nextResult(1000));
    }

    @Test
    public void aLineOfTheRoomsSpecialNickWithoutColonIsStored() throws Exception {
        String alice = signIn();
        // nanoTime makes a new room name each run.
        String room = "tm" + System.nanoTime() + "@conference.chat.example";
        Message m = message(alice, Message.Type.groupchat, "9", "مرحبا بالجميع");
        m.setFrom(room + "/التميز");
        // Handed straight to a listener built on alice's connection, from the room with the
        // special nick and a body without a colon.
        new IncomingMessageListener(AppDriver.app(), MelodyService.getInstance().getConnection(alice), alice).processPacket(m);
        AppDriver.run(200);
        // The line is stored under the room's JID, without the nick.
        assertEquals("[مرحبا بالجميع]", bodies(room).toString());
    }

    /** A message of the chat server itself (only a test can make one: the local server sends none). */
    private static Message fromServer(String body) {
        // A normal message with an empty recipient, sent from the server's domain.
        Message m = message("", Message.Type.normal, "1", body);
        m.setFrom("chat.example");
        return m;
    }
}
