package info.selvitia.android.roster.chatlist;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The chats list: each ChatItem is kept twice, in the list the adapter shows and in a map keyed
 * by jid. Callers change both together, on the UI thread.
 */
public class ContactList {
    public List<ChatItem> items = new ArrayList<ChatItem>();
    public Map<String, ChatItem> byJid = new HashMap<String, ChatItem>();

    public ChatItem get(String jid) {
        return byJid.get(jid);
    }

    public void remove(ChatItem item) {
        if (item == null)
            return;
        byJid.remove(item.jid);
        items.remove(item);
    }
}
