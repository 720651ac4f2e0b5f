/*
 * Describes one row of the roster list: its kind, an optional roster entry, an int state and names
 * for display.
 */
package info.selvitia.android;

import org.jivesoftware.smack.RosterEntry;

public class RosterItem {
	public enum ItemType {account, group, entry, self, muc};
	private RosterEntry rosterEntry;
	private ItemType owner;
	private int state;
	private String customName = null;
	private String fallbackName;

	public RosterItem(ItemType owner, RosterEntry re) {
		this.owner = owner;
		this.rosterEntry = re;
	}

	public RosterEntry getEntry() {
		return rosterEntry;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public void setCustomName(String customName) {
		this.customName = customName;
	}

	public String getCustomName() {
		return customName;
	}

	public void setFallbackName(String fallbackName) {
		this.fallbackName = fallbackName;
	}

	/**
	 * Without an entry this gives fallbackName, which is null if never set. Otherwise it gives the
	 * entry's non-empty name, else its user address. customName is not consulted.
	 */
	public String getDisplayName() {
		if (rosterEntry == null)
			return fallbackName;
		if (rosterEntry.getName() != null && rosterEntry.getName().length() > 0) {
			return rosterEntry.getName();
		} else
			return rosterEntry.getUser();
	}

	/**
	 * True only for the group kind; muc rows count as not groups.
	 */
	public boolean isGroup() {
		return owner == ItemType.group;
	}

}
