package info.selvitia.android.Chats;

import java.util.ArrayList;
import java.util.List;

/**
 * Private-chat block list (AppState.chatStore): records keyed by the jid local part.
 */
public class ChatRegistry {
    public List<ChatRecord> items = new ArrayList<ChatRecord>();

    /** The record with this name, or null. */
    public ChatRecord find(String name) {
        for (ChatRecord record : items) {
            if (record.name != null && record.name.equals(name))
                return record;
        }
        return null;
    }

    public void add(ChatRecord record) {
        items.add(record);
    }

    public void remove(ChatRecord record) {
        items.remove(record);
    }
}
