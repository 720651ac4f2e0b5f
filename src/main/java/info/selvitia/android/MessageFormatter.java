package info.selvitia.android;

/**
 * One line of a chat archive: "stamp sender: body" and a line break. An empty sender is the
 * account itself (own message); no sender at all is the chat's peer.
 */
public class MessageFormatter {
    private final String accountJid;
    private final String chatJid;
    private String sender;
    private String stamp;
    private String body;

    public MessageFormatter(String accountJid, String chatJid) {
        this.accountJid = accountJid;
        this.chatJid = chatJid;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public void setStamp(String stamp) {
        this.stamp = stamp;
    }

    public void setBody(String body) {
        this.body = body;
    }

    @Override
    public String toString() {
        String who = sender == null ? chatJid : sender.isEmpty() ? accountJid : sender;
        return stamp + " " + who + ": " + body + "\n";
    }
}
