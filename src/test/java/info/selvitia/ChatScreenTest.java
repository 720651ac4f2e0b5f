package info.selvitia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import info.selvitia.android.Chats.ActivityChatDetails;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.ChatState;
import org.jivesoftware.smackx.packet.ChatStateExtension;
import org.junit.Test;
import other.melody.xmpp.packet.ReceiptExtension;

/** Job 3: the chat screen of a one-to-one chat with bob. */
public class ChatScreenTest extends ChatTest {

    @Test
    public void historySendReceiptReadStateAndReply() throws Exception {
        String me = signIn();
        String bob = newUser("b");
        XMPPConnection peer = peerWithInbox(bob);
        storeRow(bob, "17", "hello from yesterday", false, "none", 1);
        ActivityChatDetails chat = openChat(bob);
        assertEquals(1, rows(chat));
        assertTrue(text(row(chat, 0)).startsWith("hello from yesterday"));

        ((EditText) chat.findViewById(R.id.chat_message)).setText("hi bob");
        assertTrue(received(m -> m.getExtension("composing", "http://jabber.org/protocol/chatstates") != null) != null);
        chat.findViewById(R.id.chat_send).performClick();
        String id = received(m -> "hi bob".equals(m.getBody())).getPacketID();
        assertTrue(until(() -> rows(chat) == 2));
        assertEquals(R.drawable.msg_status_server_receive, icon(row(chat, 1), R.id.image_status));

        Message ack = new Message(me);
        ack.setPacketID(id);
        ack.addExtension(new ReceiptExtension("received", id));
        peer.sendPacket(ack);
        assertTrue(until(() -> icon(row(chat, 1), R.id.image_status) == R.drawable.msg_status_client_received));
        Message read = new Message(me, Message.Type.chat);
        read.setPacketID(id);
        read.addExtension(new DefaultPacketExtension("reding", "reding"));
        peer.sendPacket(read);
        assertTrue(until(() -> icon(row(chat, 1), R.id.image_status) == R.drawable.message_got_read_receipt_from_target));

        Message typing = new Message(me, Message.Type.chat);
        typing.addExtension(new ChatStateExtension(ChatState.composing));
        peer.sendPacket(typing);
        assertTrue(until(() -> chat.getString(R.string.chat_composing).equals(String.valueOf(chat.getSupportActionBar().getSubtitle()))));
        Message reply = message(me, "4242", "hello alice");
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
}
