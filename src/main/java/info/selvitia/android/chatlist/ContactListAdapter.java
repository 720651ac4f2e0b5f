package info.selvitia.android.chatlist;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import info.selvitia.R;
import info.selvitia.android.roster.chatlist.ChatItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the chats list over the caller's list (AppState.account.items). The rows shown are the
 * caller's items that match the filter, taken again on every notifyDataSetChanged, so later
 * changes to that list show.
 */
public class ContactListAdapter extends BaseAdapter {
    /** The list view that shows these rows (the parent of the last row made). */
    public static View sharedLayout;

    private final List<ChatItem> items;
    private final List<ChatItem> shown = new ArrayList<>();
    private final Activity activity;
    private String filter = "";

    /** The two flags are accepted as the caller passes them; no caller shows a use for them. */
    public ContactListAdapter(List<ChatItem> items, Activity activity, boolean unused1, boolean unused2) {
        this.items = items;
        this.activity = activity;
        applyFilter();
    }

    /** Shows only chats whose name or jid contains query (any case); "" or null shows all. */
    public void setFilter(String query) {
        filter = query == null ? "" : query.toLowerCase();
        notifyDataSetChanged();
    }

    @Override
    public void notifyDataSetChanged() {
        applyFilter();
        super.notifyDataSetChanged();
    }

    private void applyFilter() {
        shown.clear();
        for (ChatItem item : items) {
            if (filter.length() == 0 || (item.name != null && item.name.toLowerCase().contains(filter))
                    || (item.jid != null && item.jid.toLowerCase().contains(filter))) {
                shown.add(item);
            }
        }
    }

    @Override
    public int getCount() {
        return shown.size();
    }

    @Override
    public ChatItem getItem(int position) {
        return shown.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        sharedLayout = parent;
        if (convertView == null) {
            convertView = activity.getLayoutInflater().inflate(R.layout.row_chat, parent, false);
        }
        ChatItem item = shown.get(position);
        ((ImageView) convertView.findViewById(R.id.row_chat_avatar)).setImageResource(
                item.type == ChatItem.ContactType.room ? R.drawable.avatar_group : R.drawable.avatar_contact);
        ((TextView) convertView.findViewById(R.id.row_chat_name)).setText(item.name);
        ((TextView) convertView.findViewById(R.id.row_chat_message)).setText(item.statusMessage);
        ((TextView) convertView.findViewById(R.id.row_chat_time)).setText(item.lastSeen);
        TextView unread = convertView.findViewById(R.id.row_chat_unread);
        unread.setText(String.valueOf(item.unreadCount));
        unread.setVisibility(item.unreadCount > 0 ? View.VISIBLE : View.GONE);
        return convertView;
    }
}
