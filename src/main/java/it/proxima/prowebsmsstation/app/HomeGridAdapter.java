/*
 * Fills each home grid cell with an icon and a label taken from a DrawerItem. Recycled cell views
 * are reused, and their child views are cached in a Holder kept as the view's tag.
 */
package it.proxima.prowebsmsstation.app;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class HomeGridAdapter extends ArrayAdapter<DrawerItem> {

    private Context con;
    private ArrayList<DrawerItem> items;

    public HomeGridAdapter(Context con, int res, ArrayList<DrawerItem> l) {
        super(con, res, l);
        this.con = con;
        this.items = l;
    }

    /**
     * A new cell is inflated and tagged only when no recycled view is offered; otherwise the
     * Holder comes back from the tag, so findViewById runs once per cell.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        Holder holder;
        View rootView = convertView;

        if (rootView == null) {
            LayoutInflater inflater = (LayoutInflater) con.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rootView = inflater.inflate(R.layout.home_grid_item, parent, false);

            holder = new Holder();
            holder.title = rootView.findViewById(R.id.grid_item_label);
            holder.icon = rootView.findViewById(R.id.grid_item_imageview);

            rootView.setTag(holder);
        } else {
            holder = (Holder) rootView.getTag();
        }

        // items is the same list handed to the ArrayAdapter constructor, so position indexes both
        // alike.
        DrawerItem row = items.get(position);
        holder.icon.setImageResource(row.getIcon());
        holder.title.setText(row.getTitle());

        return rootView;
    }

    /**
     * Holds a cell's two child views so later binds skip the lookups.
     */
    private class Holder {
        ImageView icon;
        TextView title;
    }
}
