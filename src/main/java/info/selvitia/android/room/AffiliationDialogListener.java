/*
 * Shows a list dialog of moderation actions for one room occupant and carries out the chosen
 * action through the room's multi-user chat. showAffiliationMenu looks up the local user's own
 * affiliation and sizes the list by it. The same object receives the click, so the tapped position
 * maps straight onto a case in onClick. Voice changes go by the occupant's room nickname, while
 * member, owner and admin changes first look up the occupant's real jid. A server error from any
 * action is shown as a long toast.
 */
package info.selvitia.android.room;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import info.selvitia.R;
import info.selvitia.android.talk.MeloDyTalkApp;

import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.Occupant;

// Menu for changing the voice and affiliation of a chat-room occupant

public class AffiliationDialogListener implements DialogInterface.OnClickListener {
	private MultiUserChat mucChat;
	/**
	 * Room nickname of the occupant the actions apply to, not a jid.
	 */
	private String targetNick;
	/**
	 * Bare room address read once in the constructor; onClick joins it with the target nickname to
	 * form the occupant's room address, as in room/nick.
	 */
	private String roomName;
	private Activity activity;

	public AffiliationDialogListener(Activity activity, MultiUserChat mucChat, String targetName) {
		this.activity = activity;
		this.mucChat = mucChat;
		this.targetNick = targetName;

		roomName = mucChat.getRoom();
	}

	/**
	 * Builds the option list: 2 entries for anyone, 4 for an admin and 8 for an owner, because
	 * entries past the first two are filled only for those affiliations.
	 */
	public void showAffiliationMenu() {
		int len = 2;

		// Stays "none" when the own-occupant lookup fails for any reason, since the exception is
		// swallowed, which leaves only the two voice options.
		String affiliation = "none";
		try 
		{ 
			// Looks up the local user under room/own nickname to learn which rights they hold in
			// this room.
			affiliation = mucChat.getOccupant(mucChat.getRoom() + "/" + mucChat.getNickname()).getAffiliation(); 
		}catch (Exception ex){}
		
		if (affiliation.equals("owner")) 
			len = 8; 
	
		else if (affiliation.equals("admin")) 
			len = 4;
		
		// The array length must match the filled entries because setItems shows every slot: an
		// owner sees indices 0 to 7, an admin 0 to 3.
		CharSequence[] options = new CharSequence[len];

		options[0] = MeloDyTalkApp.getString2(R.string.Granttherighttospeak);
		options[1] = MeloDyTalkApp.getString2(R.string.Pulltherighttospeak);

		// Owner entries come in grant/revoke pairs: 2-3 member, 4-5 owner, 6-7 admin, matching
		// onClick cases 2 to 7.
		if (affiliation.equals("owner")) {
			options[2] = MeloDyTalkApp.getString2(R.string.Grantmember);
			options[3] = MeloDyTalkApp.getString2(R.string.Membershipwithdrawal);

			options[4] = MeloDyTalkApp.getString2(R.string.Grantowner);
			options[5] = MeloDyTalkApp.getString2(R.string.PullOnwer);

			options[6] = MeloDyTalkApp.getString2(R.string.Grantadmin);
			options[7] = MeloDyTalkApp.getString2(R.string.Pulladmin);
		} 
		
		else if (affiliation.equals("admin")) 
		{
			options[2] = MeloDyTalkApp.getString2(R.string.Grantmember);
			options[3] = MeloDyTalkApp.getString2(R.string.Membershipwithdrawal);
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		// Passing this object as the listener makes the tapped position arrive as index in
		// onClick.
		builder.setItems(options, this);
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Runs the action for the tapped position; each XMPPException is reported as a toast and no
	 * retry is made.
	 */
	@Override
	public void onClick(DialogInterface dialog, int index) {
		switch (index) 
		{
		case 0:
			try {
				// Voice is changed by nickname, escaped for XML first; for example a nick a&b is
				// sent as a&amp;b.
				mucChat.grantVoice(StringUtils.escapeForXML(targetNick));
			} catch (XMPPException e) {
				Toast.makeText(activity, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
			}
			break;
		case 1:
			try {
				mucChat.revokeVoice(StringUtils.escapeForXML(targetNick));
			} catch (XMPPException e) {
				Toast.makeText(activity, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
			}
			break;

		case 2:
			try 
			{
				// The real jid is known only when the room reveals it. A null jid sends nothing
				// and shows no message.
				// An occupant who has left the room meanwhile has no jid either.
				Occupant occupant = mucChat.getOccupant(roomName + "/" + targetNick);
				String jid = occupant == null ? null : occupant.getJid();
				if (jid != null)
					mucChat.grantMembership(StringUtils.escapeForXML(jid));
			}catch (XMPPException e) { Toast.makeText(activity, e.getLocalizedMessage(), Toast.LENGTH_LONG).show(); }
			break;
		case 3:
			try 
			{
				Occupant occupant = mucChat.getOccupant(roomName + "/" + targetNick);
				String jid = occupant == null ? null : occupant.getJid();
				if (jid != null)
					mucChat.revokeMembership(StringUtils.escapeForXML(jid));
			} catch (XMPPException e) {Toast.makeText(activity, e.getLocalizedMessage(), Toast.LENGTH_LONG).show(); }
			break;
			
		// Cases 4 and 5 change ownership and 6 and 7 admin rights, each needing the occupant's
		// real jid just as cases 2 and 3 do.
		case 4:
			try 
			{
				Occupant occupant = mucChat.getOccupant(roomName + "/" + targetNick);
				String jid = occupant == null ? null : occupant.getJid();
				if (jid != null)
					mucChat.grantOwnership(jid);
			} catch (XMPPException e) {Toast.makeText(activity, e.getLocalizedMessage(), Toast.LENGTH_LONG).show(); }
			break;
		case 5:
			try 
			{
				Occupant occupant = mucChat.getOccupant(roomName + "/" + targetNick);
				String jid = occupant == null ? null : occupant.getJid();
				if (jid != null)
					mucChat.revokeOwnership(jid);
			} catch (XMPPException e) {Toast.makeText(activity, e.getLocalizedMessage(), Toast.LENGTH_LONG).show(); }
			break;
			
		case 6:
			try 
			{
				Occupant occupant = mucChat.getOccupant(roomName + "/" + targetNick);
				String jid = occupant == null ? null : occupant.getJid();
				if (jid != null)
					mucChat.grantAdmin(StringUtils.escapeForXML(jid));
			} catch (XMPPException e) {Toast.makeText(activity, e.getLocalizedMessage(), Toast.LENGTH_LONG).show(); }
			break;
		case 7:
			try 
			{
				Occupant occupant = mucChat.getOccupant(roomName + "/" + targetNick);
				String jid = occupant == null ? null : occupant.getJid();
				if (jid != null)
					mucChat.revokeAdmin(StringUtils.escapeForXML(jid));
			} catch (XMPPException e) {Toast.makeText(activity, e.getLocalizedMessage(), Toast.LENGTH_LONG).show(); }
			break;
			
		case 8:
			try 
			{
				Occupant occupant = mucChat.getOccupant(roomName + "/" + targetNick);
				String jid = occupant == null ? null : occupant.getJid();
				if (jid != null)
					mucChat.grantOwnership(StringUtils.escapeForXML(jid));
			} catch (XMPPException e) {Toast.makeText(activity, e.getLocalizedMessage(), Toast.LENGTH_LONG).show(); }
			break;
		case 9:
			try 
			{
				Occupant occupant = mucChat.getOccupant(roomName + "/" + targetNick);
				String jid = occupant == null ? null : occupant.getJid();
				if (jid != null)
					mucChat.revokeOwnership(StringUtils.escapeForXML(jid));
			} catch (XMPPException e) {Toast.makeText(activity, e.getLocalizedMessage(), Toast.LENGTH_LONG).show(); }
			break;
		}
	}
}
