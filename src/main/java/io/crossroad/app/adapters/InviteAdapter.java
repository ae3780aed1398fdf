/*
 * Shows invites as pager pages, each with a sentence naming the sender and the invite title plus
 * the sender's picture. The sender is looked up by id through the database helper every time a
 * page is created. When no user is found, the name falls back to an empty string and the picture
 * to a default drawable. Pages are added to and removed from the container on the pager's request,
 * and the view itself is the page key.
 */
package io.crossroad.app.adapters;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import io.crossroad.app.R;
import io.crossroad.app.model.Invite;
import io.crossroad.app.model.User;
import io.crossroad.app.utils.ImageCache;
import io.crossroad.app.utils.helpers.DBHelper;

import java.util.List;

public class InviteAdapter extends PagerAdapter {

	private List<Invite>  _invites;
	private Context       _ctx;
	
	/**
	 * Constructor
	 */
	public InviteAdapter(Context context, List<Invite> invites) {
		_invites = invites;
		_ctx = context;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getCount() {
		// Unlike the gallery pager, a null list is not guarded here and would throw.
		return _invites.size();
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View mainView = View.inflate(_ctx, R.layout.item_invite, null);
		Invite i = _invites.get(position);
		User friend = DBHelper.getInstance(_ctx).getUser(i.getSender_id());
		String friendName;
		if (friend != null) {
			friendName = friend.getFacebook_name();
		} else {
			friendName = "";
		}
		TextView text = (TextView)mainView.findViewById(R.id.invite);
		// The invite_str format string receives the sender name first and the invite title second.
		text.setText(String.format(_ctx.getString(R.string.invite_str), friendName, i.getTitle()));
		ImageView image = (ImageView)mainView.findViewById(R.id.image);
		image.setImageBitmap(null);
		// The image is fetched in the background only for a known user who has an image; everyone
		// else gets the default drawable.
		if (friend != null && friend.hasImage()) {
			new ImageCache(image, friend.getImageUrl()).execute();
		} else {
			image.setImageResource(R.drawable.amiflou);
		}
		container.addView(mainView);
	    return mainView;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View)object);
	}
}
