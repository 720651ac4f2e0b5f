/*
 * Binds Contact objects to row_contact rows in a RecyclerView and filters them by substring. The
 * constructor copies the caller's list into shown. The filter rebuilds shown from the live list,
 * and binding, counting and clicks all read shown. A tap on a row or a choice in a row's popup
 * menu is passed on, with that row's Contact, to the listener the caller set.
 */
package info.selvitia.android.roster;

import android.app.Activity;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import info.selvitia.R;
import info.selvitia.android.mymenu.CircleTransform;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the friends list over the caller's contact list. The rows shown are the contacts that
 * matched the last filter; running the filter again is what shows later changes to that list.
 */
public class RosterAdapter extends RecyclerView.Adapter<RosterAdapter.ViewHolder> implements Filterable {

    /**
     * Receives the id of the menu_contact item that was chosen for a contact.
     */
    public interface OnContactMenuListener {
        void onMenuItemClick(View v, Contact contact, int itemId);
    }

    /**
     * The position is an index into the filtered rows, not into the caller's list.
     */
    public interface OnContactClickListener {
        void onContactClick(View v, Contact contact, int position);
    }

    private final Activity activity;
    /**
     * A reference to the caller's list, not a copy, read anew on each filter run.
     */
    private final List<Contact> contacts;
    /**
     * Replaced as a whole on each filter run; until the first run it is the snapshot made in the
     * constructor.
     */
    private List<Contact> shown;
    private OnContactMenuListener menuListener;
    private OnContactClickListener clickListener;

    public RosterAdapter(Activity activity, List<Contact> contacts) {
        this.activity = activity;
        this.contacts = contacts;
        this.shown = new ArrayList<>(contacts);
    }

    /**
     * The listener may stay null; a menu choice then does nothing.
     */
    public void setOnContactMenuListener(OnContactMenuListener listener) {
        menuListener = listener;
    }

    public void setOnContactClickListener(OnContactClickListener listener) {
        clickListener = listener;
    }

    /** Matches name or jid (any case); "" shows all. */
    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                // Only lowercases the query here; a null query becomes "", which every name and
                // jid contains, e.g. "Ann" becomes "ann" and matches the name "Joanna".
                results.values = constraint == null ? "" : constraint.toString().toLowerCase();
                return results;
            }

            // The contact list is changed on the main thread, so it is read here, not in
            // performFiltering's worker thread.
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                String query = (String) results.values;
                List<Contact> matches = new ArrayList<>();
                // A contact matches on its name or its jid; a null field is skipped rather than
                // matched.
                for (Contact c : contacts) {
                    if ((c.name != null && c.name.toLowerCase().contains(query))
                            || (c.jid != null && c.jid.toLowerCase().contains(query))) {
                        matches.add(c);
                    }
                }
                // The whole list is swapped and the whole view refreshed, since no per-row change
                // is worked out.
                shown = matches;
                notifyDataSetChanged();
            }
        };
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(activity.getLayoutInflater().inflate(R.layout.row_contact, parent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final Contact contact = shown.get(position);
        // Rooms fall back to the group picture and every other type to the contact picture; the
        // fallback is also Picasso's placeholder while a file loads.
        int fallback = contact.type == Contact.ChatType.room ? R.drawable.avatar_group : R.drawable.avatar_contact;
        // A file is loaded only when the path is non-empty and the file exists; otherwise the
        // fallback is set directly.
        if (contact.avatarPath != null && contact.avatarPath.length() > 0 && new File(contact.avatarPath).exists()) {
            Picasso.with(activity).load(new File(contact.avatarPath)).placeholder(fallback)
                    .transform(new CircleTransform()).into(holder.avatar);
        } else {
            holder.avatar.setImageResource(fallback);
        }
        // A contact with an empty name shows its jid instead.
        holder.name.setText(TextUtils.isEmpty(contact.name) ? contact.jid : contact.name);
        holder.statusText.setText(contact.statusText);
        holder.statusIcon.setImageResource(statusIcon(contact.status));
        // The listeners are set again on every bind, so a recycled holder acts on the contact
        // bound to it now.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null) {
                    // Taken at click time rather than from the bind, because rows can shift after
                    // binding; it is -1 if the row is no longer in the adapter.
                    clickListener.onContactClick(v, contact, holder.getAdapterPosition());
                }
            }
        });
        holder.menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // A fresh popup is built on each tap, tied to the contact captured at bind time.
                PopupMenu popup = new PopupMenu(activity, v);
                popup.inflate(R.menu.menu_contact);
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        if (menuListener != null) {
                            menuListener.onMenuItemClick(v, contact, item.getItemId());
                        }
                        // The choice counts as handled even when no listener is set.
                        return true;
                    }
                });
                popup.show();
            }
        });
    }

    /** Status codes as RosterPresenceListener writes them. */
    private static int statusIcon(int status) {
        // Any code other than 1 to 5, such as 6 for offline or unknown, shows the offline icon.
        switch (status) {
            case 1: return R.drawable.status_online;
            case 2: return R.drawable.status_xa;
            case 3: return R.drawable.status_away;
            case 4: return R.drawable.status_chat;
            case 5: return R.drawable.status_dnd;
            default: return R.drawable.status_ofline;
        }
    }

    @Override
    public int getItemCount() {
        // Counts only the filtered rows, so contacts that did not match have no row.
        return shown.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView avatar;
        final TextView name;
        final TextView statusText;
        final ImageView statusIcon;
        final View menu;

        /**
         * The views are looked up once per holder and reused on every rebind.
         */
        ViewHolder(View view) {
            super(view);
            avatar = view.findViewById(R.id.row_contact_avatar);
            name = view.findViewById(R.id.row_contact_name);
            statusText = view.findViewById(R.id.row_contact_status_text);
            statusIcon = view.findViewById(R.id.row_contact_status_icon);
            menu = view.findViewById(R.id.row_contact_menu);
        }
    }
}
