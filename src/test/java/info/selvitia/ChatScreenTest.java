/*
 * Tests the chat screen with one peer: stored history, sending with delivery and read markers,
 * typing notices, the per-message and multi-select menus, and links that JIDs in a message become.
 * Messages either go into the store with storeRow before the screen opens or come from a peer
 * connection, so they pass through the app's incoming path. The app's own packets are checked in
 * the peer's inbox with received. popupItem and clipboard read back what a menu did, and rows are
 * addressed by list position, oldest first.
 */
package info.selvitia;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import info.selvitia.android.Chats.ActivityChatDetails;
import info.selvitia.android.MemberAdapter.profail.PageProfailShow;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.ChatState;
import org.jivesoftware.smackx.Form;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.packet.ChatStateExtension;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import other.melody.xmpp.packet.ReceiptExtension;

/** The chat screen, one-to-one with bob, and the room a JID in his text leads to. */
public class ChatScreenTest extends ChatTest {

    @Test
    public void historySendReceiptReadStateAndReply() throws Exception {
        String me = signIn();
        String bob = newUser("b");
        XMPPConnection peer = peerWithInbox(bob);
        // An incoming row with unread count 1 is stored before openChat, so the screen must load
        // it from the store.
        storeRow(bob, "17", "hello from yesterday", false, "none", 1);
        ActivityChatDetails chat = openChat(bob);
        assertEquals(1, rows(chat));
        assertTrue(text(row(chat, 0)).startsWith("hello from yesterday"));

        ((EditText) chat.findViewById(R.id.chat_message)).setText("hi bob");
        // Typing in the field makes the app send a composing chat state, found by that element in
        // the chatstates namespace.
        received(m -> m.getExtension("composing", "http://jabber.org/protocol/chatstates") != null);
        chat.findViewById(R.id.chat_send).performClick();
        // The packet id of the sent text is what the receipt and read marker below refer to.
        String id = received(m -> "hi bob".equals(m.getBody())).getPacketID();
        assertTrue(until(() -> rows(chat) == 2));
        // A freshly sent message shows the server-receive status icon.
        assertEquals(R.drawable.msg_status_server_receive, icon(row(chat, 1), R.id.image_status));

        // A receipt under the same id moves the icon to client-received.
        Message ack = new Message(me);
        ack.setPacketID(id);
        ack.addExtension(new ReceiptExtension("received", id));
        peer.sendPacket(ack);
        assertTrue(until(() -> icon(row(chat, 1), R.id.image_status) == R.drawable.msg_status_client_received));
        Message read = new Message(me, Message.Type.chat);
        read.setPacketID(id);
        // The reding extension is the app's read marker; it moves the icon to the read-receipt
        // icon.
        read.addExtension(new DefaultPacketExtension("reding", "reding"));
        peer.sendPacket(read);
        assertTrue(until(() -> icon(row(chat, 1), R.id.image_status) == R.drawable.message_got_read_receipt_from_target));

        Message typing = new Message(me, Message.Type.chat);
        typing.addExtension(new ChatStateExtension(ChatState.composing));
        peer.sendPacket(typing);
        // A composing state from the peer sets the action bar subtitle; String.valueOf turns a
        // missing subtitle into "null", which never matches.
        assertTrue(until(() -> chat.getString(R.string.chat_composing).equals(String.valueOf(chat.getSupportActionBar().getSubtitle()))));
        Message reply = message(me, "4242", "hello alice");
        // The reply asks for a receipt and carries the active state, which must clear the
        // subtitle.
        reply.addExtension(new ReceiptExtension("request", null));
        reply.addExtension(new ChatStateExtension(ChatState.active));
        peer.sendPacket(reply);
        assertTrue(until(() -> rows(chat) == 3));
        assertTrue(text(row(chat, 2)).startsWith("hello alice"));
        assertNull(chat.getSupportActionBar().getSubtitle());
        // bob learns that his reply arrived and was read
        received(m -> "4242".equals(m.getPacketID()) && m.getExtension("received", "urn:xmpp:receipts") != null);
        received(m -> "4242".equals(m.getPacketID()) && m.getExtension("reding") != null);
    }

    /** Picks the item at position of the popup menu last shown. */
    private static void popupItem(int position) {
        // The popup's items are in the first ListView of its content; performItemClick with a null
        // view picks by position.
        ListView items = find(shadowOf(AppDriver.app()).getLatestPopupWindow().getContentView(), ListView.class);
        items.performItemClick(null, position, position);
        AppDriver.run(100);
    }

    private static String clipboard() {
        ClipboardManager c = (ClipboardManager) AppDriver.app().getSystemService(Context.CLIPBOARD_SERVICE);
        // The copied text is the first item of the primary clip.
        return c.getPrimaryClip().getItemAt(0).getText().toString();
    }

    @Test
    public void messageOptionsAndMultiSelectCopyAndDelete() {
        // No sign-in is needed: every message comes from the store, so bob is only a JID string.
        String bob = "bob@chat.example";
        storeRow(bob, "11", "one", false, "none", 0);
        storeRow(bob, "12", "two", false, "none", 0);
        storeRow(bob, "13", "three", false, "none", 0);
        ActivityChatDetails chat = openChat(bob);
        // A click on the message area opens its options; item 0 copies the text and item 1 deletes
        // the message.
        row(chat, 0).findViewById(R.id.lyt_thread).performClick();
        popupItem(0);
        assertEquals("one", clipboard());
        row(chat, 0).findViewById(R.id.lyt_thread).performClick();
        popupItem(1);
        assertEquals(2, rows(chat));
        // Deleting removes the row from the store too, leaving ids 12 and 13.
        assertEquals(asList("12", "13"), ids(bob));

        // A long click starts multi-select with row 0, now "two", and a click adds row 1; the
        // title counts 2.
        row(chat, 0).findViewById(R.id.lyt_thread).performLongClick();
        row(chat, 1).findViewById(R.id.lyt_thread).performClick();
        AppDriver.run(100);
        assertEquals(chat.getString(R.string.chat_selected, 2), chat.getSupportActionBar().getTitle().toString());
        shadowOf(chat).clickMenuItem(R.id.chat_select_copy);
        // Copy joins the selected bodies with a newline, oldest first, and leaves selection mode.
        assertEquals("two\nthree", clipboard());
        assertEquals(ActivityChatDetails.SelectionMode.none, ActivityChatDetails.selectionMode);
        // A new long click selects only row 1, "three", so delete removes id 13.
        row(chat, 1).findViewById(R.id.lyt_thread).performLongClick();
        AppDriver.run(100);
        shadowOf(chat).clickMenuItem(R.id.chat_select_delete);
        assertEquals(asList("12"), ids(bob));
        assertEquals(1, rows(chat));
    }

    @Test
    public void jidsInATextOfferTheUserAndJoinTheRoomWhoseAvatarsOpenProfiles() throws Exception {
        String me = signIn();
        String bob = newUser("b");
        XMPPConnection peer = peer(bob);
        // A time-based name gives each run a new room; the empty submitted form accepts the
        // default configuration, so the new room opens to others.
        String room = "r" + System.currentTimeMillis() + "@conference.chat.example";
        MultiUserChat muc = new MultiUserChat(peer, room);
        muc.join("bobby");
        muc.sendConfigurationForm(new Form(Form.TYPE_SUBMIT));
        // The text holds two JIDs, carol's and the room's, which must give two ClickableSpans.
        peer.sendPacket(message(me, "21", "add carol@chat.example or come to " + room));
        ActivityChatDetails chat = openChat(bob);
        assertTrue(until(() -> rows(chat) == 1));
        TextView text = row(chat, 0).findViewById(R.id.text_content);
        ClickableSpan[] jids = ((Spanned) text.getText()).getSpans(0, text.length(), ClickableSpan.class);
        assertEquals(2, jids.length);

        jids[0].onClick(text);
        AppDriver.run(100);
        Dialog add = ShadowDialog.getLatestDialog();
        // The add dialog arrives with carol's JID filled in.
        assertEquals("carol@chat.example", ((EditText) add.findViewById(R.id.userjid)).getText().toString());
        add.dismiss();

        jids[1].onClick(text);
        // The array carries the started activity out of the lambda.
        Activity[] opened = new Activity[1];
        assertTrue(until(() -> (opened[0] = AppDriver.next()) != null));
        ActivityChatDetails roomScreen = (ActivityChatDetails) opened[0];
        assertEquals(room, roomScreen.getIntent().getStringExtra("jid"));
        // A line from bob's occupant bobby must appear as the room screen's last row.
        muc.sendMessage("hello room");
        assertTrue(until(() -> text(row(roomScreen, rows(roomScreen) - 1)).startsWith("hello room")));
        View avatar = row(roomScreen, rows(roomScreen) - 1).findViewById(R.id.avater);
        assertEquals(View.VISIBLE, avatar.getVisibility());
        avatar.performClick();
        Activity profile = AppDriver.next();
        assertEquals(PageProfailShow.class, profile.getClass());
        // The profile opens for the occupant JID, the room plus "/bobby".
        assertEquals(room + "/bobby", profile.getIntent().getStringExtra("jid"));
    }
}
