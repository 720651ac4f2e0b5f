/*
 * Keeps the contacts twice: in a jid-keyed map for lookup and in a list kept in ContactComparator
 * order for display. add and update insert at the position found by binary search, so the list
 * must already be in comparator order; sort restores that order after the comparator's settings
 * change. remove and removeUserContacts drop entries from both structures.
 */
package info.selvitia.android.talk;

import android.os.Bundle;

import info.selvitia.android.nawrs.MelodyService;
import info.selvitia.android.roster.Contact;

import java.util.ArrayList;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContactList {
    public Map<String, Contact> contactsByJid = new HashMap<String, Contact>();
    public List<Contact> contacts = new ArrayList<Contact>();
    public ContactComparator comparator = new ContactComparator();
    public Contact get(String jid) {
        return contactsByJid.get(jid);
    }
    public void add(Contact item) {
        contactsByJid.put(item.jid, item);
        contacts.add(findInsertIndex(item), item);
        Bundle thread_bun = new Bundle();
        thread_bun.putString("jid", item.jid);
    }

    public void removeUserContacts(MelodyService nosemonkey) {
        try {
            for (int pp = 0; pp < contacts.size(); pp++) {
                if (contacts.get(pp).type == Contact.ChatType.user) {
                    // The post-decrement cancels the loop's increment, so the same index is
                    // checked again after the later elements shift left. Without it, the contact
                    // right after each removed one would be skipped.
                    this.remove(contacts.get(pp--));
                }
            }
        } catch (NullPointerException nex) {
            nex.printStackTrace();
        }
    }

    public void sort(final boolean updateMe) {
        comparator.sortingActive = true;
        try {
            Collections.sort(contacts, comparator);
        } catch (ConcurrentModificationException e) {
            e.printStackTrace();
        } catch (NullPointerException e1) {
            e1.printStackTrace();
        } catch (ArrayIndexOutOfBoundsException e2) {
            e2.printStackTrace();

        }
        Bundle thread_bun = new Bundle();
        thread_bun.putString("jid", "");
    }


    // Binary search for the position that keeps the list ordered by the comparator
    public int findInsertIndex(Contact item) {
        int start = 0;
        int end = contacts.size();
        if (end == 0) {
            return 0;
        }
        int mid;
        // Narrows the range until start and end are adjacent. An item that compares equal moves
        // start to the right, so it lands after its equals. For example, with three contacts that
        // all sort before the item, start goes 0, 1, 2 and the method returns 3.
        while (Math.abs(start - end) > 1) {
            mid = (end + start) / 2;
            Contact midValue = contacts.get(mid);
            // A null entry counts as not sorting after the item.
            if (midValue != null && comparator.compare(item, midValue) < 0) {
                end = mid;
            } else {
                start = mid;
            }
        }
        Contact midValue = contacts.get(start);
        if (midValue != null && comparator.compare(item, midValue) < 0) {
            return start;
        }
        return start + 1;
    }


    public void remove(Contact item) {
        contactsByJid.remove(item.jid);
        contacts.remove(item);
        Bundle thread_bun = new Bundle();
        thread_bun.putString("jid", item.jid);
    }
    public void update(Contact item) {
        Bundle thread_bun = new Bundle();
        thread_bun.putString("jid", item.jid);

        contactsByJid.put(item.jid, item);
        // Removing and reinserting moves the contact when fields the comparator reads have
        // changed. The removal matches the element through equals.
        contacts.remove(item);
        contacts.add(findInsertIndex(item), item);
    }

}
