package info.selvitia.android.roster.chatlist;

/**
 * One row of the chats list (AppState.account): a chat with its last message.
 */
public class ChatItem {
    /** room: bare conference jid; chatroom: conference jid with a resource; user: any other */
    public enum ContactType { room, chatroom, user }

    public String jid;
    public String name;
    public ContactType type;
    public int unreadCount;
    /** body of the last message */
    public String statusMessage;
    /** time of the last message, as TimestampFormatter.format gives it */
    public String lastSeen;
}
