/*
 * Friend list with check boxes that can be filtered by name. It keeps the full list in _allFriends
 * and the shown list in _friends, which the filter replaces. Selection is a set of user uuids
 * stored apart from the rows, so it survives both filtering and row recycling. Each checkbox
 * carries its user's uuid as its tag, and onCheckedChanged uses it to update the set. Tapping a
 * name toggles the checkbox next to it, which goes through the same listener.
 */
package io.crossroad.app.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import io.crossroad.app.R;
import io.crossroad.app.model.User;
import io.crossroad.app.utils.ImageCache;
import io.crossroad.app.utils.Logger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FriendListAdapter extends ArrayAdapter<User> implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    private LayoutInflater _inflater;
    private List<User> _allFriends;
    private List<User> _friends;
    private Set<String> _checked;
    private Activity _activity;
    private Filter _filter;

    public FriendListAdapter(Activity ctx, List<User> objects) {
        super(ctx, 0);
        _activity = ctx;
        _inflater = LayoutInflater.from(ctx);
        _allFriends = objects;
        // A separate copy, so filter results replace only the shown list and never the source
        // list.
        _friends = new ArrayList<>();
        _friends.addAll(_allFriends);
        _checked = new HashSet<>();
    }

    @Override
    public int getCount() {
        return _friends != null ? _friends.size() : 0;
    }

    @Override
    public User getItem(int position) {
        return _friends != null ? _friends.get(position) : null;
    }

    /**
     * Returns the live set, not a copy. clearSelection swaps in a new set, so a reference taken
     * earlier stops tracking later changes.
     */
    public Set<String> getChecked() {
        return _checked;
    }

    /**
     * Adds to the current selection without clearing it. Null is ignored and duplicate ids
     * collapse in the set. No notifyDataSetChanged is called, so visible rows reflect the change
     * on their next bind.
     */
    public void setChecked(String[] ids) {
        if (ids != null) {
            for (String s : ids) {
                _checked.add(s);
            }
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        User user = getItem(position);
        if (convertView == null) {
            convertView = _inflater.inflate(R.layout.item_friend, null);
            holder = new ViewHolder();
            holder.name = (TextView) convertView.findViewById(R.id.friend_name);
            holder.picture = (ImageView) convertView.findViewById(R.id.friend_picture);
            holder.checkBox = (CheckBox) convertView.findViewById(R.id.friend_check);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
            // Same user as the last bind, so only the check state is refreshed from the set.
            if (user.getUuid().equals(holder.checkBox.getTag())) {
                // we don't refresh the picture etc.
                holder.checkBox.setChecked(_checked.contains(user.getUuid()));
                return convertView;
            }
        }
        // The tag must change before setChecked. On a recycled row the adapter is still the
        // listener, and the callback reads this tag; with the old tag, the previous user's uuid
        // would be added or removed.
        holder.checkBox.setTag(user.getUuid());
        holder.checkBox.setChecked(_checked.contains(user.getUuid()));
        holder.checkBox.setOnCheckedChangeListener(this);
        holder.name.setText(user.getFacebook_name());
        holder.name.setOnClickListener(this);
        holder.picture.setImageBitmap(null);

        Logger.l("Position = " + position + "  => " + user.getImageUrl());
        if (user.hasImage()) {
            if (ImageCache.canBeQuickLoaded(user.getImageUrl())) {
                ImageCache.quickLoad(_activity, user.getImageUrl(), holder.picture);
            } else {
                new ImageCache(holder.picture, user.getImageUrl()).execute();
            }
        } else {
            holder.picture.setImageResource(R.drawable.nocover_bg);
        }
        return convertView;
    }

    @Override
    public void onClick(View v) {
        // The name's parent must also contain friend_check. The toggle then reaches
        // onCheckedChanged.
        CheckBox cb = (CheckBox) ((ViewGroup) v.getParent()).findViewById(R.id.friend_check);
        cb.setChecked(!cb.isChecked());
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // For example, checking the row tagged "u1" adds "u1" and unchecking removes it. Repeated
        // events leave the set unchanged.
        String uuid = (String) buttonView.getTag();
        if (isChecked) {
            if (!_checked.contains(uuid)) {
                _checked.add(uuid);
            }
        } else {
            if (_checked.contains(uuid)) {
                _checked.remove(uuid);
            }
        }
    }

    public void clearSelection() {
        // The rebind that follows calls setChecked(false) on every visible row. The listener then
        // removes uuids from the new, already empty set, which has no effect.
        _checked = new HashSet<>();
        notifyDataSetChanged();
    }

    @Override
    public Filter getFilter() {
        if (_filter == null) {
            _filter = new Filter() {

                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    if (_friends != null) {
                        // Replaces the shown list with the list built in performFiltering. The
                        // guard skips the update when _friends is null.
                        _friends = (List<User>) results.values;
                        notifyDataSetChanged();
                    }
                }

                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    // Both sides are lowercased, so "an" matches "Dan" and "ANNA". The empty
                    // string matches every friend. This runs on the Filter's worker thread and
                    // reads _allFriends there.
                    String s = constraint.toString().toLowerCase();
                    List<User> filteredFriendList = new ArrayList<>();

                    for (int i = 0; i < _allFriends.size(); i++) {
                        User newFriend = _allFriends.get(i);
                        // A friend without a name matches only the empty constraint.
                        String name = newFriend.getFacebook_name() != null ? newFriend.getFacebook_name() : "";
                        if (name.toLowerCase().contains(s)) {
                            filteredFriendList.add(newFriend);
                        }
                    }

                    FilterResults newFilterResults = new FilterResults();
                    newFilterResults.count = filteredFriendList.size();
                    newFilterResults.values = filteredFriendList;
                    return newFilterResults;
                }
            };
        }

        return _filter;
    }

    class ViewHolder {
        TextView name;
        ImageView picture;
        CheckBox checkBox;
    }
}
