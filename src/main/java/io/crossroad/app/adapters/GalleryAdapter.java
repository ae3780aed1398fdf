/*
 * Pages through a list of Media one full-screen ImageView at a time and turns a tap on any page
 * into a show/hide callback. Each page is inflated fresh when the pager asks for it, filled either
 * straight from the image cache when its URI can be quick-loaded or by a background ImageCache
 * task, then attached to the container; destroyItem detaches it again. The page view itself is the
 * key object handed back to the pager, so isViewFromObject compares by identity.
 */
package io.crossroad.app.adapters;

import android.app.Activity;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import io.crossroad.app.R;
import io.crossroad.app.model.Media;
import io.crossroad.app.utils.ImageCache;

import java.util.List;

public class GalleryAdapter extends PagerAdapter implements View.OnClickListener {

	public static interface IOnShowHideListener {
		public void onShowHideListener();
	}

	private LayoutInflater           _inflater;
	private Activity                 _activity;
	private List<Media>              _medias;
	private IOnShowHideListener      _listener;

	/**
	 * Constructor
	 */
	public GalleryAdapter(Activity activity, List<Media> medias, IOnShowHideListener listener) {
		_activity = activity;
		_inflater = LayoutInflater.from(activity);
		_medias = medias;
		_listener = listener;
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
	public int getCount() {
		// A null list yields zero pages, so the pager never calls instantiateItem, which reads the
		// list without a check.
		return (_medias != null) ? _medias.size() : 0;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// Inflated without a parent because the view is attached by container.addView below; the
		// layout's root must be an ImageView or the cast fails.
		ImageView mainView = (ImageView)_inflater.inflate(R.layout.image, null);
		// Clears any bitmap first so nothing stale shows while the background load is running.
		mainView.setImageBitmap(null);
		Media item = _medias.get(position);
		if (ImageCache.canBeQuickLoaded(item.getFinalUri())) {
			ImageCache.realLoad(_activity, item.getFinalUri(), mainView);
		} else {
			new ImageCache(mainView, item.getFinalUri()).execute();
		}
		container.addView(mainView);
		mainView.setOnClickListener(this);
	    return mainView;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View)object);
	}

	/**
	 * One listener serves every page and ignores which view was tapped; with no listener set the
	 * tap does nothing.
	 */
	@Override
	public void onClick(View v) {
		if (_listener != null) {
			_listener.onShowHideListener();
		}
	}
}
