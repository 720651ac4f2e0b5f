/*
 * Keeps AppState.contacts in step with one account's roster and presences. Roster entry additions,
 * deletions and updates only broadcast an update intent. Subscribe presences are handed to
 * AppExitHelper and mark the sender as a friend-request contact, with listener code 128. Other
 * presences create or update a Contact's status code, status text, avatar, display name and
 * subscription, then dispatch code 266 with the bare jid. toStatusCode maps presence modes to the
 * numeric status codes used throughout.
 */
package info.selvitia.android.incoming;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import info.selvitia.R;
import info.selvitia.android.AppExitHelper;
import info.selvitia.android.nawrs.MelodyService;
import info.selvitia.android.roster.Contact;
import info.selvitia.android.talk.AppState;
import info.selvitia.android.talk.MeloDyTalkApp;

import java.util.Collection;
import java.util.HashMap;

import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.RosterListener;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;

public class RosterPresenceListener implements RosterListener {
	private RosterEntry rosterEntry = null;
	/**
	 * Taken from the singleton when the listener is constructed, so the service must exist first.
	 */
	private MelodyService service = MelodyService.getInstance();
	private String accountJid;

	static {
		new HashMap<String, String>();
	}

	public RosterPresenceListener(String accountJid) {
		this.accountJid = accountJid;
	}

	/**
	 * Mapping: chat 4, away 3, xa 2, dnd 5, available 1, and any other value, including null,
	 * gives 6. Unavailable contacts are also set to 6 directly, so 6 covers both cases.
	 */
	public int toStatusCode(Presence.Mode mode) {
		if (mode == Presence.Mode.chat) {
			return 4;
		} else if (mode == Presence.Mode.away) {
			return 3;
		} else if (mode == Presence.Mode.xa) {
			return 2;
		} else if (mode == Presence.Mode.dnd) {
			return 5;
		} else if (mode == Presence.Mode.available) {
			return 1;
		} else
			return 6;
	}

	/**
	 * All three entry callbacks ignore the addresses and send the same intent, without the updatex
	 * extra used by the room listener.
	 */
	public void entriesAdded(java.util.Collection<String> arg0) {
		Intent contactListUpdatedIntent = new Intent("info.selvitia.android.UPDATE");
	service.sendBroadcast(contactListUpdatedIntent);
	}

	public void entriesDeleted(java.util.Collection<String> arg0) {
		
		Intent contactListUpdatedIntent = new Intent("info.selvitia.android.UPDATE");
		service.sendBroadcast(contactListUpdatedIntent);
	}

	public void entriesUpdated(Collection<String> addresses) {
		Intent contactListUpdatedIntent = new Intent("info.selvitia.android.UPDATE");
		service.sendBroadcast(contactListUpdatedIntent);
	}

	public void presenceChanged(Presence presence) {
		Log.e("presencepresence", presence.toXML());

		// Stripping the resource makes every resource of a contact update one Contact, and the
		// latest presence wins. For example, "ann@host/phone" becomes "ann@host".
		String fromAddress = StringUtils.parseBareAddress(presence.getFrom());

		Bundle bundle;
		if (presence.getType() == Presence.Type.subscribe) {
			AppExitHelper.handleSubscriptionRequest(service, accountJid, presence.getFrom());
			String name = fromAddress;
			Contact c = AppState.contacts.get(name);
			if (c != null) {
				// Both branches set the same fields, with the display name set to the bare address
				// until a roster name is known.
				c.jid = name;
				c.name = name;
				c.status = 1;
				c.statusText = MeloDyTalkApp.getString2(R.string.friendrequest);
				c.type = Contact.ChatType.adfrind;
				AppState.contacts.update(c);
			} else {
				c = new Contact();
				c.jid = name;
				c.name = name;
				c.status = 1;
				c.statusText = MeloDyTalkApp.getString2(R.string.friendrequest);
				c.type = Contact.ChatType.adfrind;
				AppState.contacts.add(c);
			}
			bundle = new Bundle();
			AppState.listeners.dispatch(128, "CONTACT_UPDATED", bundle, null);

		} else {
			String callername = fromAddress;
			// The display name comes from this account's roster entry when it has a name;
			// otherwise it stays the bare address.
			RosterEntry re = service.getRoster(accountJid).getEntry(callername);
			if (re != null && re.getName() != null)
				callername = re.getName();
			Presence.Mode mode = presence.getMode();
			// A presence without a mode is treated as available, so it maps to status 1.
			if (mode == null)
				mode = Presence.Mode.available;
			String Status = presence.getStatus();

			// A status of "busy" is shown as "(busy)", and a null or empty status becomes the
			// empty string.
			if (Status != null && Status.length() > 0)
				Status = "(" + Status + ")";
			else
				Status = "";
			Contact c = AppState.contacts.get(fromAddress);
			// The avatar is looked up under the currently active account, not accountJid.
			String contactImaage = service.getContactImage(MelodyService.currentAccount,
					fromAddress);

			if (c != null) {
				if (presence.isAvailable()) {
					c.jid = fromAddress;
					c.status = toStatusCode(mode);
					c.statusText = Status;
					c.avatarPath = contactImaage;
					c.name = callername;
					if (re != null)
						c.subscription = re.getType().name();
				} else {
					// An unavailable presence keeps the stored name and avatar and only clears the
					// status text.
					c.status = 6;
					c.statusText = "";
				}
				AppState.contacts.update(c);
			} else {
				try {
					// Looks up the active account's roster, not accountJid's. rosterEntry is a
					// field, cleared if this throws, so no earlier contact's entry is used.
					rosterEntry = service.getRoster(MelodyService.currentAccount).getEntry(fromAddress);
				} catch (Exception e) {
					rosterEntry = null;
				}
				c = new Contact();
				c.jid = fromAddress;
				c.name = callername;
				if (rosterEntry != null)
					c.subscription = rosterEntry.getType().name();
				c.avatarPath = contactImaage;
				c.status = toStatusCode(mode);
				c.statusText = Status;
				// An address containing "conference" becomes a room when its resource is empty and
				// a friend-request type otherwise. Every other address becomes a user.
				c.type = fromAddress.contains("conference")
						&& StringUtils.parseResource(fromAddress) == "" ? Contact.ChatType.room
						: fromAddress.contains("conference")
								&& StringUtils.parseResource(fromAddress) != "" ? Contact.ChatType.adfrind
								: Contact.ChatType.user;
				AppState.contacts.add(c);
			}

			bundle = new Bundle();
			bundle.putString("jid", fromAddress);
			AppState.listeners.dispatch(266, "CONTACT_UPDATED", bundle, null);
		}
	}

}
