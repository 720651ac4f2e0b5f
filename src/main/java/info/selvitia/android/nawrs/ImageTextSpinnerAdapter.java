package info.selvitia.android.nawrs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import info.selvitia.R;

import java.util.ArrayList;

/**
 * Adapts a list of SpinnerItem to spinner rows, each row showing the item's title and icon.
 */
public class ImageTextSpinnerAdapter extends BaseAdapter {

    Context context;
    /**
     * May be null; getCount then reports zero rows.
     */
    ArrayList<SpinnerItem> items;

    public ImageTextSpinnerAdapter(Context context, ArrayList<SpinnerItem> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so row ids cannot tell items apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused, and the layout is inflated only when there is none to reuse.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.custom_spinner_item, parent, false);
        }
        SpinnerItem item = items.get(position);
        TextView txtTitle = (TextView) convertView.findViewById(R.id.txtTitle);
        ImageView imageView = (ImageView) convertView.findViewById(R.id.imageView);
        txtTitle.setText(item.getTitle());
        // The icon is set from the item's resource id, so each item must hold a valid drawable id.
        imageView.setImageResource(item.getIconResId());
        return convertView;
    }

}
