/*
 * List adapter over the roster entries of MelodyService.currentAccount. The constructor copies
 * them once into RosterItem rows of type entry, and each row shows the item's display name in the
 * platform's one-line layout. Later roster changes show only in a new adapter.
 */
package info.selvitia.android.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import info.selvitia.android.RosterItem;
import info.selvitia.android.nawrs.MelodyService;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;

/**
 * The current account's roster entries, one RosterItem per row, as read when the adapter is made
 * (empty when that account has no roster).
 */
public class RosterAdapter extends BaseAdapter {
    private final Activity activity;
    private final List<RosterItem> items = new ArrayList<>();

    public RosterAdapter(Activity activity) {
        this.activity = activity;
        // A null roster for that account leaves the list empty, so getCount is 0.
        Roster roster = MelodyService.getInstance().getRoster(MelodyService.currentAccount);
        if (roster != null) {
            for (RosterEntry entry : roster.getEntries()) {
                items.add(new RosterItem(RosterItem.ItemType.entry, entry));
            }
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids are not stable across adapters.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // The root of simple_list_item_1 is a TextView, and the cast below depends on that.
            convertView = activity.getLayoutInflater().inflate(android.R.layout.simple_list_item_1, parent, false);
        }
        ((TextView) convertView).setText(items.get(position).getDisplayName());
        return convertView;
    }
}
