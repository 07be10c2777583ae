/*
 * Backs a list of installed apps. Each row shows the app's icon, its name and a switch whose state
 * is the per-app preference keyed by package name. Rows reuse inflated views through a ViewHolder
 * stored in the view tag. Each switch carries its row position as its tag, so the one shared click
 * listener can tell which app was toggled.
 */
package com.evtavia.flashalertoncallsms.call.adapter;

import android.content.Context;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evtavia.flashalertoncallsms.R;
import com.evtavia.flashalertoncallsms.call.Utils.FlashUtils;
import com.evtavia.flashalertoncallsms.call.model.AppInfo;

import java.util.ArrayList;

public class InstalledAppsAdapter extends BaseAdapter {

    Context context;
    ArrayList<AppInfo> items;
    View.OnClickListener clickListener;

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0L;
    }

    /**
     * Swaps in the caller's new list itself, not a copy, and asks the list to redraw.
     */
    public void setItems(ArrayList<AppInfo> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public InstalledAppsAdapter(Context context, ArrayList<AppInfo> items, View.OnClickListener clickListener) {
        this.context = context;
        this.items = items;
        this.clickListener = clickListener;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView;

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);


        // A recycled convertView already carries the ViewHolder set in this branch, so the tag
        // lookup below works on both paths.
        if (convertView == null) {
            rowView = inflater.inflate(R.layout.row_installed_apps, null);

            ViewHolder viewHolder = new ViewHolder(rowView);

            rowView.setTag(viewHolder);

        } else {
            rowView = convertView;
        }

        ViewHolder holder = (ViewHolder) rowView.getTag();

        holder.appIcon.setImageDrawable(items.get(position).getIcon());
        holder.appName.setText(items.get(position).getName());

        // The default of false matches MyAccessibilityService, so a switch shows off exactly when
        // flashing is off for that app. The position tag is reset on each bind because recycled
        // switches move between rows.
        holder.switchEnable.setChecked(FlashUtils.getInstance().getBoolean(items.get(position).getPackageName(),false,context));
        holder.switchEnable.setOnClickListener(clickListener);
        holder.switchEnable.setTag(position);
        return rowView;
    }

    class ViewHolder {

        private SwitchCompat switchEnable;
        private ImageView appIcon;
        private TextView appName;

        ViewHolder(View view) {
            this.switchEnable = view.findViewById(R.id.switchFlashEnable);
            this.appIcon = view.findViewById(R.id.appIcon);
            this.appName = view.findViewById(R.id.appName);

        }
    }
}
