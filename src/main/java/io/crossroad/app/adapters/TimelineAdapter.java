/*
 * Lists Media as pictures cropped to fill their view. The row's tag holds the final URI of the
 * media it shows, so a recycled row already bound to the same media is returned untouched.
 * Otherwise the tags are reset, the old picture is cleared, and a new one is loaded: quickly from
 * the cache when possible, or as a thumbnail through a background ImageCache task.
 */
package io.crossroad.app.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import io.crossroad.app.R;
import io.crossroad.app.model.Media;
import io.crossroad.app.utils.ImageCache;

import java.util.List;

public class TimelineAdapter extends ArrayAdapter<Media> {

	private Activity       _activity;
	private List<Media>    _medias;
	private LayoutInflater _inflater;
	
	/**
	 * Constructor
	 */
	public TimelineAdapter(Activity activity, List<Media> medias) {
		// No items go to the superclass; count and items come only from _medias.
		super(activity, 0);
		_activity = activity;
		_medias = medias;
		_inflater = LayoutInflater.from(activity);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getCount() {
		return _medias.size();
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public Media getItem(int position) {
		return _medias.get(position);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Media media = getItem(position);
		ImageView image;
		if (convertView == null) {
			convertView = _inflater.inflate(R.layout.item_timeline, null);
			image = (ImageView)convertView.findViewById(R.id.timeline_picture);
		} else {
			image = (ImageView)convertView.findViewById(R.id.timeline_picture);
			// Skips reloading when the recycled row already shows this media, avoiding a flash of
			// an empty image.
			if (convertView.getTag() != null && convertView.getTag().equals(media.getFinalUri())) {
				return convertView;
			}
		}
		// The row tag is set before loading so the next recycle check sees the new URI.
		convertView.setTag(media.getFinalUri());
		image.setAdjustViewBounds(true);
		image.setTag(media.getFinalUri());
		// Clears the previous picture so a recycled row doesn't show the old media while the new
		// one loads.
		image.setImageBitmap(null);
		image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        if (ImageCache.canBeQuickLoaded(getItem(position).getFinalUri())) {
            ImageCache.quickLoad(_activity, getItem(position).getFinalUri(), image);
		} else {
			new ImageCache(image, getItem(position).getFinalUri()).setThumbnail(true).execute();
		}
		return convertView;
	}
}
