/*
 * Adapts a list of MUC affiliates to two-line Android list rows. setAffiliates copies the given
 * collection into the adapter's own list and refreshes the view, and getView reads that copy by
 * position.
 */
package info.selvitia.android.room;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jivesoftware.smackx.muc.Affiliate;
import org.jivesoftware.smackx.muc.MultiUserChat;

/**
 * One row per affiliate of a room (owners or outcasts): jid, with nick and affiliation below.
 */
public class AffiliateAdapter extends BaseAdapter {
    /**
     * Used only for its layout inflater when a new row is needed.
     */
    private final Activity activity;
    /**
     * The adapter's own list, so the rows change only when setAffiliates is called, not when the
     * caller's collection changes.
     */
    private final List<Affiliate> affiliates = new ArrayList<>();

    /** The rows need only the affiliates set later, not the room itself. */
    public AffiliateAdapter(Activity activity, MultiUserChat muc) {
        this.activity = activity;
    }

    /** Replaces the rows with these affiliates. */
    public void setAffiliates(Collection<Affiliate> list) {
        // Clearing first makes the call a replacement; an empty collection leaves no rows.
        affiliates.clear();
        affiliates.addAll(list);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return affiliates.size();
    }

    @Override
    public Affiliate getItem(int position) {
        return affiliates.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids do not follow an affiliate across calls to
        // setAffiliates.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as it is; a new one is inflated only when none is passed in.
        if (convertView == null) {
            convertView = activity.getLayoutInflater().inflate(android.R.layout.simple_list_item_2, parent, false);
        }
        Affiliate affiliate = affiliates.get(position);
        ((TextView) convertView.findViewById(android.R.id.text1)).setText(affiliate.getJid());
        // E.g. nick "bob" with affiliation owner gives "bob - owner"; without a nick the line
        // shows only the affiliation.
        String nick = affiliate.getNick();
        ((TextView) convertView.findViewById(android.R.id.text2)).setText(
                (nick != null ? nick + " - " : "") + affiliate.getAffiliation());
        return convertView;
    }
}
