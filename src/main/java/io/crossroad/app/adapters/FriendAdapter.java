/*
 * Adapter that shows users as large tiles, each with a first name and a picture. The super
 * constructor gets no list, so count and items come from _friends rather than from ArrayAdapter's
 * own storage. A recycled row is returned untouched when its name tag already holds the same
 * position. Otherwise the picture is cleared and reloaded asynchronously, or set to a default
 * drawable when the user has no image.
 */
package io.crossroad.app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import io.crossroad.app.R;
import io.crossroad.app.model.User;
import io.crossroad.app.utils.ImageCache;

import java.util.List;

public class FriendAdapter extends ArrayAdapter<User> {

    private LayoutInflater _inflater;
    private List<User> _friends;

    public FriendAdapter(Context context, List<User> objects) {
        super(context, 0);
        _inflater = LayoutInflater.from(context);
        _friends = objects;
    }

    @Override
    public int getCount() {
        return _friends != null ? _friends.size() : 0;
    }

    @Override
    public User getItem(int position) {
        return _friends != null ? _friends.get(position) : null;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {
            convertView = _inflater.inflate(R.layout.item_friend_big, null);
            holder = new ViewHolder();
            holder.name = (TextView) convertView.findViewById(R.id.friend_name);
            holder.picture = (ImageView) convertView.findViewById(R.id.friend_picture);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
            // This compares references. setTag(position) autoboxes through Integer.valueOf, whose
            // default cache spans -128 to 127, so the early return normally happens only for
            // positions in that range; higher positions are rebound.
            if (Integer.valueOf(position) == holder.name.getTag()) {
                // we don't refresh the picture etc.
                return convertView;
            }
        }
        User user = getItem(position);
        String name = user.getFacebook_name();
        if (name != null && name.contains(" ")) {
            // For example, "Ann Marie Lee" becomes "Ann". A name without a space is kept whole.
            name = name.split(" ")[0]; // only have the first name
        }
        holder.name.setText(name);
        holder.name.setTag(position);
        // Clearing the bitmap stops the previous user's picture from showing while the new one
        // loads.
        holder.picture.setImageBitmap(null);

        if (user.hasImage()) {
            new ImageCache(holder.picture, user.getImageUrl()).execute();
        } else {
            holder.picture.setImageResource(R.drawable.amiflou);
        }
        return convertView;
    }


    class ViewHolder {
        TextView name;
        ImageView picture;
    }

    public interface FriendCheckListener {
        public void onCheck(String friend_is, boolean isChecked);
    }
}
