package info.selvitia;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import info.selvitia.android.Chats.ActivityChatDetails;
import info.selvitia.android.dbsqlitfor.MelodyProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.robolectric.Robolectric;

/** Helpers of the chat tests: the chat screen's rows, stored messages and the peer's inbox. */
public abstract class ChatTest extends AppTest {
    protected final List<Message> inbox = new ArrayList<>();

    /** A logged-in peer whose received messages collect in inbox. */
    protected XMPPConnection peerWithInbox(String jid) throws Exception {
        XMPPConnection c = peer(jid);
        c.addPacketListener(p -> {
            synchronized (inbox) {
                inbox.add((Message) p);
            }
        }, new PacketTypeFilter(Message.class));
        return c;
    }

    /** Waits for a message in inbox that passes the test. */
    protected Message received(Predicate<Message> test) {
        Message[] found = new Message[1];
        assertTrue("peer got the message", AppDriver.waitFor(() -> {
            synchronized (inbox) {
                for (Message m : inbox) {
                    if (test.test(m)) {
                        found[0] = m;
                    }
                }
            }
            return found[0] != null;
        }, 10000));
        return found[0];
    }

    /** A message of the peer to the app: type chat, packet id id (digits, as the app's own). */
    protected static Message message(String to, String id, String body) {
        Message m = new Message(to, Message.Type.chat);
        m.setPacketID(id);
        m.setBody(body);
        return m;
    }

    /** A msg row as ChatStore writes it. */
    protected static void storeRow(String jid, String id, String body, boolean me, String received, int unread) {
        ContentValues v = new ContentValues();
        v.put("id", id);
        v.put("jid", jid);
        v.put("type", "msg");
        v.put("body", body);
        v.put("stamp", "2024-03-07 10:15:00");
        v.put("received", received);
        v.put("me", String.valueOf(me));
        v.put("ismuc", "false");
        v.put("progres", 0);
        v.put("cot", unread);
        AppDriver.app().getContentResolver().insert(MelodyProvider.MESSAGES_URI, v);
    }

    protected static ActivityChatDetails openChat(String jid) {
        Intent intent = new Intent(AppDriver.app(), ActivityChatDetails.class).putExtra("jid", jid);
        ActivityChatDetails chat = Robolectric.buildActivity(ActivityChatDetails.class, intent).setup().get();
        AppDriver.run(100);
        return chat;
    }

    /** The row view of the chat's message at position (laid out as on screen). */
    protected static View row(ActivityChatDetails chat, int position) {
        ListView list = chat.findViewById(R.id.chat_list);
        AppDriver.run(50);
        list.setSelection(position);
        layout(list);
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** Lays the list out as a tall screen would, so that its rows exist. */
    protected static void layout(ListView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 4000);
    }

    protected static int rows(ActivityChatDetails chat) {
        return ((ListView) chat.findViewById(R.id.chat_list)).getAdapter().getCount();
    }

    protected static String text(View row) {
        return AppDriver.texts(row.findViewById(R.id.text_content)).get(0);
    }

    /** The drawable resource an image view shows. */
    protected static int icon(View row, int id) {
        return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    protected static boolean until(Callable<Boolean> condition) {
        return AppDriver.waitFor(condition, 10000);
    }

    /** The ids of the chat's msg rows, in order. */
    protected static List<String> ids(String jid) {
        List<String> ids = new ArrayList<>();
        try (Cursor c = AppDriver.app().getContentResolver().query(MelodyProvider.MESSAGES_URI,
                new String[] {"id"}, "jid = ?", new String[] {jid}, "_id")) {
            while (c.moveToNext()) {
                ids.add(c.getString(0));
            }
        }
        return ids;
    }

    /** The first view of type under v. */
    protected static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) {
            return type.cast(v);
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T found = find(((ViewGroup) v).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
