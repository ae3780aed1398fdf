/*
 * Supplies the rows of the event side menu. The entries come from a string array resource, and
 * getView shows each as one text row, reusing recycled rows through a tag holder.
 */
package io.crossroad.app.adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import io.crossroad.app.R;

/**
 * Entries of the event side menu: Timeline, Friends, Notifications, Options. The position of an
 * entry is the screen index EventActivity.displayView takes.
 */
public class MenuAdapter extends ArrayAdapter<String> {

    public MenuAdapter(Activity activity) {
        // The resource id 0 is never used, since getView inflates its own row layout instead of
        // ArrayAdapter's default one.
        super(activity, 0, activity.getResources().getStringArray(R.array.screen_menu_entries));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Wrapper wrap;
        if (convertView == null) {
            convertView = View.inflate(parent.getContext(), R.layout.item_menu, null);
            wrap = new Wrapper();
            wrap.name = (TextView) convertView.findViewById(R.id.menu_entry);
            convertView.setTag(wrap);
        } else {
            // A recycled row already carries its holder, so its TextView need not be looked up
            // again.
            wrap = (Wrapper) convertView.getTag();
        }
        wrap.name.setText(getItem(position));
        return convertView;
    }

    class Wrapper {
        TextView name;
    }
}
