package info.selvitia.android.roster;

import java.io.Serializable;

/**
 * One entry of AppState.contacts: a roster friend, a room or a room occupant. Serializable because
 * it travels as ActivityChatDetails.EXTRA_CONTACT. The defaults keep ContactComparator's name
 * tie-break from failing on contacts made with only a jid.
 */
public class Contact implements Serializable {
    /** user: roster friend; room: bare room jid; chatroom: room occupant (room@service/nick);
     *  adfrind: pending friend request; invite: sorted first. */
    public enum ChatType { user, room, chatroom, adfrind, invite }

    public String jid;
    public String name = "";
    public ChatType type = ChatType.user;
    /** 1 available, 2 xa, 3 away, 4 chat, 5 dnd, 6 offline/unknown/new */
    public int status = 6;
    public String statusText = "";
    /** RosterPacket.ItemType name: none, to, from, both, remove */
    public String subscription = "none";
    public String avatarPath = "";
    public String fullJid;
    /** 1..5 raise the contact in ContactComparator; 0 adds nothing */
    public int rank;
}
