package info.selvitia.android;

/**
 * A joined room: what the join used (nickname, password), kept per account so the room can be
 * rejoined. Its presence in the account's map means "joined".
 */
public class ConferenceEntry {
    public String jid;
    public String nickname;
    public String password;

    public ConferenceEntry(String roomJid, String nickname, String password) {
        this.jid = roomJid;
        this.nickname = nickname;
        this.password = password;
    }
}
