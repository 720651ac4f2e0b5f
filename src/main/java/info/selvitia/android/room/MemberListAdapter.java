/*
 * Gives the members tab its own setter name, and setMembers simply replaces the rows through
 * setAffiliates.
 */
package info.selvitia.android.room;

import android.app.Activity;

import java.util.Collection;

import org.jivesoftware.smackx.muc.Affiliate;
import org.jivesoftware.smackx.muc.MultiUserChat;

/** The members list: the same rows as AffiliateAdapter. */
public class MemberListAdapter extends AffiliateAdapter {
    public MemberListAdapter(Activity activity, MultiUserChat muc) {
        super(activity, muc);
    }

    public void setMembers(Collection<Affiliate> members) {
        setAffiliates(members);
    }
}
