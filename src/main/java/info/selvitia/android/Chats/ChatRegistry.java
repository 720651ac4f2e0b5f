package info.selvitia.android.Chats;

import android.content.Context;

import info.selvitia.android.talk.MeloDyTalkApp;

import java.util.ArrayList;
import java.util.List;

/**
 * Private-chat block list (AppState.chatStore): records keyed by the jid local part.
 */
public class ChatRegistry {
    public List<ChatRecord> items = new ArrayList<ChatRecord>();

    /** Holds the blocks the friends list stored ("jid_" + name = name in com.MeloDyTalk.block). */
    public ChatRegistry() {
        for (Object name : MeloDyTalkApp.getContext().getSharedPreferences("com.MeloDyTalk.block", Context.MODE_PRIVATE).getAll().values()) {
            ChatRecord record = new ChatRecord();
            record.name = (String) name;
            items.add(record);
        }
    }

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
