/*
 * Turns Smack multi-user-chat participant events for one room of one account into status lines
 * stored in ChatStore, each a "status" ChatInfo attributed to the participant's nickname, which is
 * the resource part of the occupant address. Every role and affiliation callback goes through
 * announceRoleChange, which reads the occupant's current presence from the service's MultiUserChat
 * for the room, picks a label, then notifies listeners and broadcasts an update intent. The static
 * joinedRooms table is shared by all instances and records rooms where our own occupant is known
 * to be present; joined writes a line only for rooms already in it. A nickname change also renames
 * a stored file named after the occupant address.
 */
package info.selvitia.android.incoming;

import android.content.Intent;
import android.os.Bundle;

import info.selvitia.R;
import info.selvitia.android.ChatStore;
import info.selvitia.android.AppPaths;
import info.selvitia.android.Chats.ChatInfo;
import info.selvitia.android.Chats.MediaUtils;
import info.selvitia.android.nawrs.MelodyService;
import info.selvitia.android.talk.AppState;
import info.selvitia.android.talk.MeloDyTalkApp;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;

import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.ParticipantStatusListener;
import org.jivesoftware.smackx.packet.MUCUser;

public class MucParticipantListener implements ParticipantStatusListener {
	private MelodyService service;
	private String accountId;
	private String roomJid;
	/**
	 * Used only as a set of room JIDs: every value is the empty string. Being static, it is shared
	 * across all accounts and rooms, and this class only ever adds entries.
	 */
	public static Hashtable<String, String> joinedRooms = new Hashtable<String, String>();
	/**
	 * Takes the MelodyService singleton once, so the service must already exist when a listener is
	 * created.
	 */
	public MucParticipantListener(String accountId, String roomJid) {
		this.accountId = accountId;
		this.roomJid = roomJid;
		service = MelodyService.getInstance();
	}

	/**
	 * Reports the occupant's resulting affiliation or role, not which change happened.
	 * Precondition: the room is registered for accountId and the occupant has a presence in it;
	 * otherwise the lookup chain fails before anything is recorded.
	 */
	private void announceRoleChange(String participant) {
		String nick = StringUtils.parseResource(participant);
		Presence presence = service.getRoomChats(accountId).get(roomJid).getOccupantPresence(participant);
		MUCUser mucUser = (MUCUser) presence.getExtension("x",	 "http://jabber.org/protocol/muc#user");
		String reason2 ="";
				
		// Without the muc#user extension nothing is recorded, dispatched or broadcast.
		if(mucUser!=null){
		reason2 = mucUser.getItem().getRole();
		String reason = mucUser.getItem().getAffiliation(); 
		// getIdentifier returns 0 when no resource matches, and the raw value is then kept, so the
		// comparisons below still see plain values such as "owner" or "visitor".
		int resId2 = service.getResources().getIdentifier(reason2, null, null);
        if (resId2>0){
		reason2 = service.getResources().getString(resId2);
        }
        int resId = service.getResources().getIdentifier(reason, null, null);
        if (resId>0){
		reason = service.getResources().getString(resId);
        }

		// Affiliation is checked before role. For example, affiliation "member" with role
		// "visitor" gets the fixed silent-member text, while affiliation "none" with role
		// "moderator" gets the moderator label. Anything unmatched falls back to the participant
		// label.
		String room;
		if(reason.equals("owner")){
			room =MeloDyTalkApp.getString2(R.string.owner);
		}
		else if(reason.equals("admin")){
			room =MeloDyTalkApp.getString2(R.string.admin);
		}
		else if(reason.equals("member")&& reason2.equals("visitor")){
			room ="عضو صامت";
		}
		else if(reason.equals("member")&& !reason2.equals("visitor")){
			room = MeloDyTalkApp.getString2(R.string.member);
		}
		else if (reason2.equals("participant")) {
			room = MeloDyTalkApp.getString2(R.string.participant);
		}
		else if (reason2.equals("visitor")) {
			room =MeloDyTalkApp.getString2(R.string.visitor);
		}
		else if (reason2.equals("moderator")) {
			room =MeloDyTalkApp.getString2(R.string.moderator);
		}
		else{
			room =MeloDyTalkApp.getString2(R.string.participant);
		}
		// The id is the current time in milliseconds as a string, and the text is a fixed prefix,
		// a newline and the label, shown under the participant's nickname.
		ChatInfo SI = new ChatInfo("" + System.currentTimeMillis(),
				MediaUtils.currentTimestamp(),
				AppState.contacts.get(roomJid), "اصبح الآن" + "\n"
						+ room, false, "status",
				ChatInfo.MessageState.none, false, true, null, nick, null, 0);
		ChatStore.add(SI);
		
		
 
	Bundle bundle = new Bundle();
    // An empty bundle carries no jid, so listeners get a general refresh rather than an update for
    // one contact.
    AppState.listeners.dispatch(266, "CONTACT_UPDATED", bundle, null);
	// the room's owners/members/outcasts lists (room.Owner) reload on this
	service.sendBroadcast(new Intent("info.selvitia.android.UPDATE").putExtra("updatex", true));
	
}
	} 
	/**
	 * All the granted and revoked callbacks below only delegate, so every one of them produces the
	 * same kind of line.
	 */
	public void adminGranted(String participant) {
		announceRoleChange(participant);
	}

	public void adminRevoked(String participant) {
		announceRoleChange(participant);
	}


	public void banned(String participant, String actor, String reason) {
		String nick = StringUtils.parseResource(participant);
		// A null reason becomes an empty pair of parentheses rather than the text "null".
		ChatInfo SI = new ChatInfo("" + System.currentTimeMillis(),
				MediaUtils.currentTimestamp(),
				AppState.contacts.get(roomJid), "تم فصله(" + (reason != null ? reason : "") + ")", false, "status",
				ChatInfo.MessageState.none, false, true, null, nick, null, 0);
		ChatStore.add(SI);
		// The updatex extra is what asks the room's lists to reload, as in announceRoleChange.
		service.sendBroadcast(new Intent("info.selvitia.android.UPDATE").putExtra("updatex", true));

	}

	@Override
	public void joined(String participant) {
		String reason2="";
		String reason="";
		String nick = StringUtils.parseResource(participant);
		// Falls back to the localized Me string when the room is not registered, so the
		// own-nickname comparison at the end still has a non-null value.
		String ownNick = service.getResources().getString(R.string.Me);
		if(service.getRoomChats(accountId).containsKey(roomJid)){
		ownNick = service.getRoomChats(accountId)
				.get(roomJid).getNickname();}
		// Smack reports no join of our own once join() has set the nickname: the room counts as
		// joined as soon as our own presence is among its occupants (it follows theirs).
		MultiUserChat ownRoom = service.getRoomChats(accountId).get(roomJid);
		if (ownRoom != null && ownRoom.getNickname() != null && ownRoom.getOccupantPresence(roomJid + "/" + ownRoom.getNickname()) != null)
			joinedRooms.put(roomJid, "");
		// Joins seen before our own occupant appears write no line, so the flood of
		// existing-occupant presences on entering a room is not reported as new joins.
		if (ownRoom != null && joinedRooms.containsKey(roomJid)) {
			SimpleDateFormat s = new SimpleDateFormat(
					"dd/MM/yyyy HH:mm:ss");
			String reason3 = "";
			 String format = s.format(new Date());
		
		// Has the same precondition as announceRoleChange: the occupant's presence must already be
		// recorded by the MultiUserChat.
		Presence presence = service.getRoomChats(accountId).get(roomJid).getOccupantPresence(participant);
		MUCUser mucUser = (MUCUser) presence
				.getExtension("x",
						"http://jabber.org/protocol/muc#user");
		
		if (mucUser != null) {
			MUCUser.Item item = mucUser.getItem();
			 reason2 = item.getRole();
			 reason = item.getAffiliation();
			 
			// Unlike announceRoleChange, "member" wins regardless of role. For example,
			// affiliation "none" with role "participant" yields the participant label, and a null
			// affiliation or role leaves the brackets empty.
			if (reason != null && reason2!= null) {
				if(reason.equals("owner")){
					reason =MeloDyTalkApp.getString2(R.string.owner);
				}
				else if(reason.equals("admin")){
					reason =MeloDyTalkApp.getString2(R.string.admin);
				}
				else if(reason.equals("member")){
					reason = MeloDyTalkApp.getString2(R.string.member);
				}
				else if (reason2.equals("participant")) {
					reason = MeloDyTalkApp.getString2(R.string.participant);
				}
				else if (reason2.equals("visitor")) {
					reason =MeloDyTalkApp.getString2(R.string.visitor);
				}
				else if (reason2.equals("moderator")) {
					reason =MeloDyTalkApp.getString2(R.string.moderator);
				}
				else{
					reason =MeloDyTalkApp.getString2(R.string.participant);
				}
			}else{
				reason = "";
			}
			// The real JID goes on its own line only when the presence carries one longer than
			// three characters. A null or shorter value adds nothing.
			reason3 = item.getJid();
			if(reason3!=null&&reason3.length()>3){
				reason3 = "\n"+reason3;
			}
			else{
				reason3 = "";
			}
			}
			else{
				reason="";
				reason3="";
			}
		
		// The text reads as the join string, then the label in brackets, then the optional JID
		// line, for example "[<owner label>]\nann@host/res".
		ChatInfo SI = new ChatInfo("" + System.currentTimeMillis(),
				MediaUtils.currentTimestamp(),
				AppState.contacts.get(roomJid),
				service.getString(R.string.join_a)+"["+ reason+"]"+reason3, false, "status",
				ChatInfo.MessageState.none, false, true, null, nick, null, 0);
		ChatStore.add(SI);
		
		}
					
		// This runs after the check above, so when the event is our own join, only later joins are
		// recorded.
		if (ownNick.equals(nick)) {
			joinedRooms.put(roomJid, "");
		}
	}

	public void kicked(String participant, String actor, String reason) {
		String nick = StringUtils.parseResource(participant);
		// Same shape as banned, but no update intent is broadcast, so room lists are not asked to
		// reload.
		ChatInfo SI = new ChatInfo("" + System.currentTimeMillis(),
				MediaUtils.currentTimestamp(),
				AppState.contacts.get(roomJid), "تم طرده(" + (reason != null ? reason : "") + ")", false, "status",
				ChatInfo.MessageState.none, false, true, null, nick, null, 0);
		ChatStore.add(SI);
	}

	public void left(String participant) {
		String nick = StringUtils.parseResource(participant);
		// Leave events carry no reason; the line is only the localized leave string.
		ChatInfo SI = new ChatInfo("" + System.currentTimeMillis(),
				MediaUtils.currentTimestamp(),
				AppState.contacts.get(roomJid), service.getString(R.string.Leave_a), false, "status",
				ChatInfo.MessageState.none, false, true, null, nick, null, 0);
		ChatStore.add(SI);

	}

	public void membershipGranted(String participant) {
		announceRoleChange(participant);
	}

	public void membershipRevoked(String participant) {
		announceRoleChange(participant);
	}

	public void moderatorGranted(String participant) {
		announceRoleChange(participant);
	}

	public void moderatorRevoked(String participant) {
		announceRoleChange(participant);
	}

	public void nicknameChanged(String participant, String newNickname) {
		String nick = StringUtils.parseResource(participant);
		ChatInfo SI = new ChatInfo("" + System.currentTimeMillis(),
				MediaUtils.currentTimestamp(),
				AppState.contacts.get(roomJid), "\nقام بتغيراسمه الى:"+newNickname,
				false, "status", ChatInfo.MessageState.none, false, true, null, nick,
				null, 0);
		ChatStore.add(SI);
		try
		{
		File currentFile = new File(AppPaths.storageDir + "/"+ participant.replaceAll("/", "%"));
		if (currentFile.exists()) {
			// slashes in the nickname are stored as '%', like in the current file name
			File newFile = new File(AppPaths.storageDir + "/" +roomJid+ "%" +newNickname.replaceAll("/", "%"));
			currentFile.renameTo(newFile);	
		}
	
		}catch (Exception e) {
		
		}
	}

	public void ownershipGranted(String participant) {
    
		announceRoleChange(participant);
	}

	public void ownershipRevoked(String participant) {
		announceRoleChange(participant);
	}

	public void statusChanged(String participant) {
		String[] statusLabels = service.getResources().getStringArray(
				R.array.statusArray);
		
		
		String nick = StringUtils.parseResource(participant);
	Bundle bundle = new Bundle();
    // Writes no chat line; presence changes inside the room only ask contact listeners to refresh.
    AppState.listeners.dispatch(266, "CONTACT_UPDATED", bundle, null);
	}

	public void voiceGranted(String participant) {
		announceRoleChange(participant);
	}

	public void voiceRevoked(String participant) {
		announceRoleChange(participant);
	}
}
