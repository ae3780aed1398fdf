/*
 * Lists users as rows of a round picture and a name, reusing row views through a holder kept in
 * the row's tag. Every getView call rebinds the name and loads the picture, directly when the
 * cache reports the URL can be quick-loaded and otherwise through a background ImageCache task.
 */
package io.crossroad.app.adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import io.crossroad.app.R;
import io.crossroad.app.model.User;
import io.crossroad.app.utils.ImageCache;
import io.crossroad.app.utils.ui.RoundImageView;

import java.util.List;

public class LikesAdapter extends ArrayAdapter<User> {

	private Activity _activity;
	
	/**
	 * Constructor
	 */
	public LikesAdapter(Activity activity, List<User> objects) {
		// Resource id 0 is passed because getView inflates its own layout instead of the default
		// one.
		super(activity, 0, objects);
		_activity = activity;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		User user = getItem(position);
		Wrapper wrap = null;
		if (convertView == null) {
			convertView = View.inflate(parent.getContext(), R.layout.item_like, null);
			wrap = new Wrapper();
			wrap.picture = (RoundImageView)convertView.findViewById(R.id.picture);
			wrap.name = (TextView)convertView.findViewById(R.id.name);
			// This tag is set only when the row is first inflated, so on a recycled row it still
			// holds the id of the user the row was created for.
			wrap.name.setTag(user.getId());
			convertView.setTag(wrap);
		} else {
			wrap = (Wrapper)convertView.getTag();
		}
		wrap.name.setText(user.getFacebook_name());
		if (ImageCache.canBeQuickLoaded(user.getImageUrl())) {
			ImageCache.realLoad(_activity, user.getImageUrl(), wrap.picture);
		} else {
			new ImageCache(wrap.picture, user.getImageUrl()).execute();
		}
		return convertView;
	}

    /**
     * Holder cached in the row's tag to avoid repeated findViewById calls on recycled rows.
     */
    class Wrapper {
        RoundImageView picture;
        TextView       name;
    }
}
