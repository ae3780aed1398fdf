/*
 * Shows Media as thumbnails from which at most one item can be picked. The pick is tracked by
 * final URI in a set seeded with the event's cover URL, and a tap toggles that single choice and
 * refreshes the list. getView keeps the URI in the preview's tag to spot a recycled row that
 * already shows the same media, and the position in the check view's tag so onClick can map a tap
 * back to its item. getSelected turns the stored URI back into a Media.
 */
package io.crossroad.app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import io.crossroad.app.R;
import io.crossroad.app.model.Event;
import io.crossroad.app.model.Media;
import io.crossroad.app.utils.ImageCache;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MediaAdapter extends ArrayAdapter<Media> implements View.OnClickListener {

	private List<Media>    _medias;
	private LayoutInflater _inflater;
	private Set<String>    _selected;
	private Context        _context;

	class ViewHolder {
		ImageView preview;
		ImageView check;
	}
	
	/**
	 * Constructor
	 */
	public MediaAdapter(Context context, Event event, List<Media> medias) {
		// No items go to the superclass; getCount and getItem read _medias instead, so
		// ArrayAdapter's own list stays empty.
		super(context, 0);
		_medias = medias;
		_inflater = LayoutInflater.from(context);
		_selected = new HashSet<String>();
		_context = context;
		// If the cover URL matches no media URI, getSelected returns null until the user picks
		// one.
		if (event.hasCover()) {
			_selected.add(event.getCoverUrl());
		}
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
		ViewHolder holder;
		if (convertView == null) {
			convertView = _inflater.inflate(R.layout.item_media, null);
			holder = new ViewHolder();
			holder.preview = (ImageView)convertView.findViewById(R.id.media_preview);
			holder.check = (ImageView)convertView.findViewById(R.id.media_check);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder)convertView.getTag();
			// Same media already bound: only the check mark is refreshed and the thumbnail is not
			// reloaded, which matters because every click calls notifyDataSetChanged and rebinds
			// all rows.
			if (holder.preview.getTag() != null && holder.preview.getTag().equals(media.getFinalUri())) {
				// Resource 0 clears the check image.
				holder.check.setImageResource(_selected.contains(media.getFinalUri()) ? R.drawable.picture_selected : 0);
				return convertView;
			}
		}
		holder.preview.setOnClickListener(this);
		holder.preview.setImageBitmap(null);
		holder.preview.setTag(media.getFinalUri());
		new ImageCache(holder.preview, media.getFinalUri()).setThumbnail(true).execute();
		// Position is stored as an Integer so onClick can unbox it.
		holder.check.setTag(position);
		holder.check.setImageResource(_selected.contains(media.getFinalUri()) ? R.drawable.picture_selected : 0);
		return convertView;
	}

	@Override
	public void onClick(View v) {
		// Assumes the tapped preview and the check view share the same parent layout.
		ImageView check = (ImageView)((View)v.getParent()).findViewById(R.id.media_check);
		int position = (Integer)check.getTag();
		// The set ends up with at most one entry: with {A} selected, tapping B gives {B}, and
		// tapping B again gives {}.
		if (_selected.contains(getItem(position).getFinalUri())) {
			check.setImageResource(0);
			_selected.clear();
		} else {
			check.setImageResource(R.drawable.picture_selected);
			_selected.clear();
			_selected.add(getItem(position).getFinalUri());
		}
		// Rebinds every visible row so the previously checked row loses its mark.
		notifyDataSetChanged();
	}
	
	/**
	 * Get selected media
	 */
	public Media getSelected() {
		// Returns the first list item whose URI matches; null when nothing is selected or no item
		// matches.
		for (String s : _selected) {
			for (Media m : _medias) {
				if (m.getFinalUri().equals(s)) {
					return m;
				}
			}
		}
		return null;
	}
}
