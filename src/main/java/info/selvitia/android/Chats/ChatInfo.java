package info.selvitia.android.Chats;

import info.selvitia.android.roster.Contact;

/**
 * One message of a chat (a row of the msg table). The getter names are the ones ChatAdapter
 * calls; the comment on each field says what it holds.
 */
public class ChatInfo {
    /** none: pending; send: the server has it; stlam: delivered; red: read */
    public static enum MessageState { none, send, stlam, red }

    private String id;            // message id, digits only
    private String stamp;         // MediaUtils.currentTimestamp() of the message
    private Contact contact;      // the conversation (its jid is the chat key)
    private String body;          // message text
    private boolean me;           // own (outgoing) message
    private String type;          // "msg", "img", "audio" or "status"
    private MessageState state;   // delivery state
    private boolean selected;     // selected in multi-select
    private boolean muc;          // room (groupchat) message
    private String colour;        // message thread: the sender's name colour, "@" = none
    private String nick;          // sender nickname in the room
    private String file;          // remote file name, or local path once downloaded/own
    private int progress;         // transfer: 0 none, 1..99 running, 100 done, -1 failed

    public ChatInfo(String id, String stamp, Contact contact, String body, boolean me, String type,
                    MessageState state, boolean selected, boolean muc, String colour, String nick,
                    String file, int progress) {
        this.id = id;
        this.stamp = stamp;
        this.contact = contact;
        this.body = body;
        this.me = me;
        this.type = type;
        this.state = state;
        this.selected = selected;
        this.muc = muc;
        this.colour = colour;
        this.nick = nick;
        this.file = file;
        this.progress = progress;
    }

    /** message id */
    public String getJid() {
        return id;
    }

    /** timestamp */
    public String getNickname() {
        return stamp;
    }

    /** the conversation's contact */
    public Contact getAccount() {
        return contact;
    }

    /** body */
    public String getRoomName() {
        return body;
    }

    /** own message */
    public boolean isArchived() {
        return me;
    }

    /** kind: msg, img, audio, status */
    public String getLastMessage() {
        return type;
    }

    public MessageState getState() {
        return state;
    }

    public void setState(MessageState state) {
        this.state = state;
    }

    /** selected */
    public boolean isMuted() {
        return selected;
    }

    public void setMuted(boolean selected) {
        this.selected = selected;
    }

    /** room message */
    public boolean isEncrypted() {
        return muc;
    }

    /** name colour (message thread) */
    public String getColorName() {
        return colour;
    }

    /** sender nickname in the room */
    public String getStatusText() {
        return nick;
    }

    /** file name or path */
    public String getDraft() {
        return file;
    }

    public void setDraft(String file) {
        this.file = file;
    }

    /** transfer progress */
    public int getUnreadCount() {
        return progress;
    }

    public void setUnreadCount(int progress) {
        this.progress = progress;
    }
}
