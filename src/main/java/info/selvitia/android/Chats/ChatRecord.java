package info.selvitia.android.Chats;

/**
 * One block-list entry: a jid local part (ChatRegistry) or a room nickname (GroupRegistry).
 */
public class ChatRecord {
    public String name;

    public ChatRecord() {
    }

    @Override
    public String toString() {
        return name;
    }
}
