/*
 * Shows image URLs as thumbnails, each with a check mark for multi-selection. Selected URLs live
 * in a set; building with selectAll pre-selects every URL and also turns on a visible unselected
 * marker. getView tags the preview with its URL and the check view with its position. Thumbnails
 * come from the image cache when possible, otherwise from ThumbnailTask on the thread pool, which
 * applies its result only if the preview's tag still matches. onClick toggles one URL in place
 * without refreshing the list, and getSelected hands out the live set.
 */
package io.crossroad.app.adapters;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import io.crossroad.app.R;
import io.crossroad.app.utils.ImageCache;
import io.crossroad.app.utils.Tools;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MediaStringAdapter extends ArrayAdapter<String> implements View.OnClickListener {

	private List<String>   _medias;
	private LayoutInflater _inflater;
	private Set<String>    _selected;
	private boolean        _showNotSelected;
	private Activity       _activity;

	class ViewHolder {
		ImageView preview;
		ImageView check;
	}
	
	/**
	 * Loads one thumbnail off the main thread; onPostExecute then runs on the main thread, where
	 * touching the ImageView is allowed.
	 */
	private class ThumbnailTask extends AsyncTask<Void, Void, Bitmap> {
		
	    private String     mUrl;
	    private ImageView  mHolder;

	    public ThumbnailTask(String url, ImageView holder) {
	    	mUrl = url;
	    	mHolder = holder;
	    }

	    @Override
	    protected Bitmap doInBackground(Void... params) {
            return Tools.loadBitmapThumb(mUrl);
	    }

	    @Override
	    protected void onPostExecute(Bitmap bitmap) {
            // If this item hasn't been recycled already, set and show the image
            if (mUrl.equals(mHolder.getTag().toString())) {
            	mHolder.setImageBitmap(bitmap);
            	// The fade-in runs only when the bitmap is actually applied to a row still showing
            	// this URL.
            	mHolder.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in));
            }
	    }
	}

	/**
	 * Constructor
	 */
	public MediaStringAdapter(Activity activity, List<String> medias, boolean selectAll) {
		super(activity, 0);
		_medias = medias;
		_inflater = LayoutInflater.from(activity);
		_selected = new HashSet<String>();
		// The same flag both pre-selects everything and makes unselected items show an explicit
		// marker.
		_showNotSelected = selectAll;
		_activity = activity;
		if (selectAll) {
			// Duplicate URLs in the list collapse into one set entry, so unticking one of them
			// unticks all.
			for (String url : _medias) {
				_selected.add(url);
			}
		}
	}
	
	/**
	 * Returns the activity
	 */
	public Activity getActivity() {
		return _activity;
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
	public String getItem(int position) {
		return _medias.get(position);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final String url = getItem(position);
		ViewHolder holder;
		if (convertView == null) {
			convertView = _inflater.inflate(R.layout.item_media, null);
			holder = new ViewHolder();
			holder.preview = (ImageView)convertView.findViewById(R.id.media_preview);
			holder.check = (ImageView)convertView.findViewById(R.id.media_check);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder)convertView.getTag();
			// A recycled row already bound to this URL is returned unchanged, check mark included;
			// onClick updates that mark directly, so it is already current.
			if (holder.preview.getTag() != null && holder.preview.getTag().equals(url)) {
				return convertView;
			}
		}
		holder.preview.setOnClickListener(this);
		holder.preview.setImageBitmap(null);
		holder.preview.setTag(url);
		if (ImageCache.canBeQuickLoaded(url)) {
			ImageCache.quickLoadThumbnail(_activity, url, holder.preview);
		} else {
			// Runs on the thread pool so several thumbnails load in parallel instead of queuing on
			// the default serial executor.
			new ThumbnailTask(url, holder.preview).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[])null);
		}
		holder.check.setTag(position);
		// Three states: selected shows the selected drawable; unselected shows the unselected
		// drawable when selectAll was given, otherwise 0 clears the image.
		holder.check.setImageResource(_selected.contains(url) ? R.drawable.picture_selected : 
			                          (_showNotSelected ? R.drawable.picture_unselected : 0));
		return convertView;
	}

    /**
     * Alternative loader: a raw thread loads the thumbnail and posts it to a Handler bound to the
     * calling thread's looper, which applies it only if the view's tag still equals this URI.
     */
    private void fetchImage(final String imageUri, final ImageView imageView) {
        final Handler handler = new Handler() {
                @Override
                public void handleMessage(Message message) {
                   if (imageView.getTag().toString().equals(imageUri)) {
                	   imageView.setImageBitmap((Bitmap)message.obj);
                	   imageView.startAnimation(AnimationUtils.loadAnimation(_activity, android.R.anim.fade_in));
                   }
               }
        };
        new Thread() {
           @Override
           public void run() {
        	   Bitmap drawable = Tools.loadBitmapThumb(imageUri);
        	   Message message = handler.obtainMessage(1, drawable);
        	   handler.sendMessage(message);
           }
        }.start();
    }
	
	@Override
	public void onClick(View v) {
		ImageView check = (ImageView)((View)v.getParent()).findViewById(R.id.media_check);
		int position = (Integer)check.getTag();
		// Toggle example: with {a, b} selected, tapping b leaves {a} and shows the unselected
		// marker or nothing, depending on selectAll.
		if (_selected.contains(getItem(position))) {
			if (_showNotSelected) {
 			   check.setImageResource(R.drawable.picture_unselected);
			} else {
 			   check.setImageResource(0);
			}
			// No notifyDataSetChanged here; the check view was already updated directly above.
			_selected.remove(getItem(position));
		} else {
			check.setImageResource(R.drawable.picture_selected);
			_selected.add(getItem(position));
		}
	}
	
	/**
	 * Get selected media
	 */
	public Set<String> getSelected() {
		// Returns the live set itself, so changes by the caller change what the adapter treats as
		// selected.
		return _selected;
	}
	
}
