/*
 * Loads images into ImageViews and caches them as PNG files in a folder on external storage; init
 * must run first, since it sets the folder name and the screen size used for scaling. An instance
 * is an AsyncTask: doInBackground reuses the cached file or fetches the image (http URLs over the
 * network, other strings as local paths) and saves it, then onPostExecute shows the bitmap or
 * notifies the listener. The static quickLoad, realLoad and quickLoadThumbnail methods decode an
 * existing file on a plain thread and post the bitmap back through runOnUiThread. All paths share
 * one guard: the view's tag is set to the URL, and a bitmap is only shown if the tag still
 * matches, so a recycled view does not get a stale image.
 */
package io.crossroad.app.utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import io.crossroad.app.model.Media;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class ImageCache extends AsyncTask<Void, Void, Void> {
	/**
	 * Empty until init sets it, so every path built before then lacks the app folder name.
	 */
	public static String MAIN_FOLDER = "";
	public static final String CACHE_FOLDER = "_cache_";
	public static final String FOLDER_SEPARATOR = "/";

	private static final int BITMAP_SAMPLE_SIZE = 3;
	/**
	 * Screen size from init; while either stays 0, getScale returns 1 and images decode at full
	 * size.
	 */
	private static int WIDTH = 0;
	private static int HEIGHT = 0;

	private ImageCacheListener _listener;
	private ImageView _imageView;
	private String _url;
	private Bitmap _bitmap;
	private boolean _animate;
	private boolean _showImage;
	private boolean _isThumbnail;

	public interface ImageCacheListener {
		public void onImageShow();

		public void onImageShow(Bitmap bmp);

		public void onImageFail();
	}

	/**
	 * Creates the app folder and its cache subfolder if missing and records the screen size for
	 * getScale.
	 */
	public static void init(final Activity activity, int folder_res_id) {
		Point screenSize = Tools.getScreenSize(activity);
		MAIN_FOLDER = activity.getString(folder_res_id);
		if (!getFolder().exists())
			getFolder().mkdirs();
		File cacheFolder = new File(getCacheFolderPath());
		if (!cacheFolder.exists())
			cacheFolder.mkdirs();
		WIDTH = screenSize.x;
		HEIGHT = screenSize.y;
	}

	/**
	 * Tagging the view with the URL lets onPostExecute skip the bitmap if the view was reused for
	 * another URL in the meantime.
	 */
	public ImageCache(ImageView imageView, String url) {
		_imageView = imageView;
		_url = url;
		_bitmap = null;
		_animate = true;
		_showImage = true;
		_isThumbnail = false;
		if (_imageView != null)
			_imageView.setTag(_url);
	}

	public ImageCache setListener(ImageCacheListener listener) {
		_listener = listener;
		return this;
	}

	public ImageCache setThumbnail(boolean is_thumbnail) {
		_isThumbnail = is_thumbnail;
		return this;
	}

	public static void clear() {
		delete(new File(getCacheFolderPath()));
	}

	/**
	 * Files are deleted directly; a subdirectory's first delete fails while it has children, and
	 * the recursive call empties it and then removes it.
	 */
	private static void delete(File f) {
		if (f.isDirectory()) {
			for (File c : f.listFiles()) {
				c.delete();
				delete(c);
			}
		}
		f.delete();
	}

	/**
	 * http URLs map to a flattened name inside the cache folder; other strings keep only their
	 * last path segment.
	 */
	private void download() {
		String fname = "";
		if (_url.toLowerCase().startsWith("http"))
			fname = getImageFullFilename();
		else
			fname = getImageFilename();
		if (isOnDisk(fname))
			_bitmap = loadFromDisk(new File(fname));
		if (_bitmap == null) // Si no se encontro la imagen
			_bitmap = downloadAndSave();
		// BitmapToDisk creates the file before compressing, so a failed load would otherwise leave
		// an empty file that isOnDisk treats as cached.
		if (_bitmap == null) { // Si no se pudo descargar, se borra el archivo
			File local_file = new File(fname);
			local_file.delete();
		}
	}

	private boolean isOnDisk(String fullname) {
		File file = new File(fullname);
		return file.exists();
	}

	private String getImageFullFilename() {
		return getImageFullFilename(_url);
	}

	private static String getImageFullFilename(String url) {
		return getCacheFolderPath() + getFullFilename(url);
	}

	private Bitmap loadFromDisk(File file) {
		Bitmap bmp = null;
		// Thumbnails use a fixed sample size without reading the bounds first.
		if (_isThumbnail) {
			Logger.l("Loading thumbnail cache from disk " + file.getAbsolutePath());
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = BITMAP_SAMPLE_SIZE;
			bmp = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
		} else {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// First pass reads only the dimensions so getScale can choose a sample size before any
			// pixels are allocated.
			options.inJustDecodeBounds = true;
			// Leer opciones
			BitmapFactory.decodeFile(file.getAbsolutePath(), options);
			int scale = getScale(options);
			Logger.l("Loading (scaled=" + scale + ") image cache from disk " + file.getAbsolutePath());
			options.inJustDecodeBounds = false;
			options.inSampleSize = scale;
			// Leer bitmap en escala
			bmp = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
		}
		return bmp;
	}

	/**
	 * A null bitmap makes compress throw inside BitmapToDisk, which returns false; download then
	 * removes the empty file.
	 */
	private Bitmap downloadAndSave() {
		Bitmap bmp;
		File folder = new File(getCacheFolderPath());
		if (!folder.exists())
			folder.mkdirs();

		if (_url.toLowerCase().startsWith("http")) { // Si es una imagen remota, descargarla
			Logger.l("Downloading image");
			bmp = downloadBitmap(_url);
			bitmapToDisk(bmp, getImageFullFilename());
		} else { // De lo contrario cargar imagen local
			Logger.l("Getting local file");
			File file = new File(_url);
			bmp = loadFromDisk(file);
			bitmapToDisk(bmp, getImageFilename());
		}
		return bmp;
	}

	@Override
	protected Void doInBackground(Void... params) {
		// Null or empty URLs skip all work; onPostExecute then reports onImageFail.
		if (_url != null && !_url.isEmpty())
			download();
		return null;
	}

	public static String getFolderPath() {
		return Environment.getExternalStorageDirectory().getAbsolutePath() + FOLDER_SEPARATOR + MAIN_FOLDER + FOLDER_SEPARATOR;
	}

	private static File getFolder() {
		return new File(Environment.getExternalStorageDirectory(), MAIN_FOLDER);
	}

	public static String getCacheFolderPath() {
		return getFolderPath() + CACHE_FOLDER + "/";
	}

	public ImageCache enableAnimation() {
		_animate = true;
		return this;
	}

	public ImageCache disableAnimation() {
		_animate = false;
		return this;
	}

	public ImageCache doNoShowImage() {
		_showImage = false;
		return this;
	}

	public static String getFullFilename(String url) {
		String fname = url.replace("https://", "");
		fname = fname.replaceAll("http://", "");
		if (fname.contains("?"))
			fname = fname.split("\\?")[0];
		fname = fname.replaceAll("[^a-zA-Z0-9]+", "");
		if (fname != null && fname.length() > 3) {
			fname = fname.replaceAll("[^a-zA-Z0-9]+", "");
			if (fname.contains("."))
				fname = fname.substring(0, fname.length() - 4) + ".img";
			else
				fname += ".img";
		}
		return fname;
	}

	/**
	 * Example: "/sdcard/photos/cat.jpg?v=2" gives "cat.jpg", and dropping the last four characters
	 * gives "cat.img".
	 */
	private String getImageFilename() {
		String[] splits = _url.split("/");
		String fname = splits[splits.length - 1];
		if (fname.contains("?"))
			fname = fname.split("\\?")[0];
		if (fname != null && fname.length() > 3) {
			if (fname.contains("."))
				fname = fname.substring(0, fname.length() - 4) + ".img";
			else
				fname += ".img";
		}
		return fname;
	}

	@Override
	protected void onPostExecute(Void result) {
		if (_url != null && !_url.isEmpty()) {
			if (_imageView != null) {
				if (_animate) {
					// The fade-in starts whether or not the tag still matches.
					Animation animation = AnimationUtils.loadAnimation(_imageView.getContext(), android.R.anim.fade_in);
					_imageView.startAnimation(animation);
				}
				if (_showImage) {
					if (_url.equals(_imageView.getTag())) {
						_imageView.setImageBitmap(_bitmap);
						if (_listener != null)
							_listener.onImageShow();
					}
				} else if (_listener != null)
					_listener.onImageShow(_bitmap);
			} else {
				if (_showImage && _listener != null)
					_listener.onImageFail();
				else if (!_showImage && _listener != null)
					_listener.onImageShow(_bitmap);
			}
		} else if (_listener != null)
			_listener.onImageFail();
	}

	private boolean bitmapToDisk(Bitmap b, String filename) {
		return BitmapToDisk(b, filename);
	}

	/**
	 * PNG output at quality 100. Any exception, including a null bitmap, returns false, and so
	 * does a failure to close the stream.
	 */
	private static boolean BitmapToDisk(Bitmap b, String filename) {
		boolean ret = false;
		FileOutputStream ostream = null;
		try {
			File file = new File(filename);
			file.createNewFile();
			ostream = new FileOutputStream(filename);
			Bitmap.CompressFormat format = Bitmap.CompressFormat.PNG;
			b.compress(format, 100, ostream);
			ret = true;
		} catch (Exception e) {
		} finally {
			try {
				if (ostream != null)
					ostream.close();
			} catch (IOException e) {
				ret = false;
			}
		}
		return ret;
	}

	private Bitmap downloadBitmap(String url) {
		return downloadBmp(url);
	}

	/**
	 * Integer division picks the larger ratio. Example: a 1080x1920 screen and a 3000x4000 image
	 * give 4000/1920 = 2 and 3000/1080 = 2, so scale 2. Images within the screen keep scale 1.
	 */
	private static int getScale(BitmapFactory.Options opt) {
		final int imageHeight = opt.outHeight;
		final int imageWidth = opt.outWidth;
		int scale = 1;
		if (WIDTH > 0 && HEIGHT > 0) {
			if (imageHeight > HEIGHT)
				scale = imageHeight / HEIGHT;
			if (imageWidth > WIDTH)
				if (imageWidth / WIDTH > scale)
					scale = imageWidth / WIDTH;
		}
		return scale;
	}

	/**
	 * The first stream is used up by the bounds-only decode, so the URL is opened a second time
	 * for the real decode. Errors are printed and null is returned.
	 */
	private static Bitmap downloadBmp(String url) {
		Bitmap bitmap = null;
		try {
			URLConnection connection = new URL(url).openConnection();
			BitmapFactory.Options opt = new BitmapFactory.Options();
			opt.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(new BufferedInputStream(connection.getInputStream()), null, opt);

			int scale = getScale(opt);

			opt.inJustDecodeBounds = false;
			opt.inSampleSize = scale;

			// A second request; the server may return different content than it did for the first.
			connection = new URL(url).openConnection();

			bitmap = BitmapFactory.decodeStream(new BufferedInputStream(connection.getInputStream()), null, opt);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	public static boolean canBeQuickLoaded(String url) {
		// True if either the flattened cache file or the URL used as a plain path exists.
		return url != null && (new File(getCacheFolderPath() + getFullFilename(url)).exists() || new File(url).exists());
	}

	/**
	 * Prefers the cached copy and otherwise treats the URL as a local path.
	 */
	private static File getQuickLoadFile(String url) {
		File file = new File(getCacheFolderPath() + getFullFilename(url));
		if (!file.exists())
			file = new File(url);
		return file;
	}

	/**
	 * Clears the view and tags it at once, so a slower earlier load for this view cannot overwrite
	 * it later.
	 */
	public static void quickLoad(final Activity activity, final String url, final ImageView img) {
		img.setImageBitmap(null);
		img.setTag(url);
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				final File file = getQuickLoadFile(url);
				// If neither file exists, nothing is posted and the view stays cleared.
				if (file.exists()) {
					Logger.l("QuickLoading thumbnail cache from disk " + file.getAbsolutePath());
					int width = 1001;
					final BitmapFactory.Options options = new BitmapFactory.Options();
					options.inSampleSize = 1;
					// The first decode runs at sample size 2, and the size goes up until the
					// sampled width is 600 or less. A failed bounds decode sets outWidth to -1,
					// which also ends the loop.
					while (width > 600) {
						options.inSampleSize++;
						options.inJustDecodeBounds = true;

						BitmapFactory.decodeFile(file.getAbsolutePath(), options);
						width = options.outWidth;
					}
					options.inJustDecodeBounds = false;
					Bitmap tmp = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
					// If sampled decoding fails, a full-size decode through FlushedInputStream is
					// tried.
					if (tmp == null)
						try {
							tmp = BitmapFactory.decodeStream(new FlushedInputStream(new FileInputStream(file)));
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						}
				    final Bitmap bmp = tmp;
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Animation animation = AnimationUtils.loadAnimation(img.getContext(), android.R.anim.fade_in);
							img.startAnimation(animation);
							if (img.getTag() != null && img.getTag().toString().equals(url))
								img.setImageBitmap(bmp);
						}
					});
				}
			}
		});
		t.start();
	}

	public static void realLoad(final Activity activity, final String url, final ImageView img) {
		img.setImageBitmap(null);
		img.setTag(url);
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				final File file = getQuickLoadFile(url);
				if (file.exists()) {
					Logger.l("QuickLoading thumbnail cache from disk " + file.getAbsolutePath());
					int width = 2001;
					final BitmapFactory.Options options = new BitmapFactory.Options();
					// Starts at 0 so the first iteration tries sample size 1, then increases it
					// until the width is 2000 or less.
					options.inSampleSize = 0;
					while (width > 2000) {
						options.inSampleSize++;
						options.inJustDecodeBounds = true;
						BitmapFactory.decodeFile(file.getAbsolutePath(), options);
						width = options.outWidth;
					}
					options.inJustDecodeBounds = false;
					Bitmap tmp = null;
					try {
						tmp = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
					} catch (OutOfMemoryError oom) {
						tmp = null;
					}
					if (tmp == null)
						try {
							tmp = BitmapFactory.decodeStream(new FlushedInputStream(new FileInputStream(file)));
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						}
				    final Bitmap bmp = tmp;
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Animation animation = AnimationUtils.loadAnimation(img.getContext(), android.R.anim.fade_in);
							img.startAnimation(animation);
							if (img.getTag() != null && img.getTag().toString().equals(url))
								img.setImageBitmap(bmp);
						}
					});
				}
			}
		});
		t.start();
	}

	public static void quickLoadThumbnail(final Activity activity, final String url, final ImageView img) {
		img.setImageBitmap(null);
		img.setTag(url);
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				File file = getQuickLoadFile(url);
				if (file.exists()) {
					BitmapFactory.Options bounds = new BitmapFactory.Options();
					bounds.inJustDecodeBounds = true;
					BitmapFactory.decodeFile(file.getPath(), bounds);
					// -1 means the file could not be read as an image; the view stays cleared.
					if (bounds.outWidth == -1 || bounds.outHeight == -1)
						return;
					int originalSize = (bounds.outHeight > bounds.outWidth) ? bounds.outHeight : bounds.outWidth;
					BitmapFactory.Options opts = new BitmapFactory.Options();
					// Aims for about 160 pixels on the longer side. Example: 1600 gives 10;
					// anything under 160 gives 0, which the decoder treats as no subsampling.
					opts.inSampleSize = originalSize / 160;
					Bitmap tmp = BitmapFactory.decodeFile(file.getPath(), opts);
					if (tmp == null)
						try {
							tmp = BitmapFactory.decodeStream(new FlushedInputStream(new FileInputStream(file)));
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						}
				    final Bitmap bmp = tmp;
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Animation animation = AnimationUtils.loadAnimation(img.getContext(), android.R.anim.fade_in);
							img.startAnimation(animation);
							if (img.getTag() != null && img.getTag().toString().equals(url))
								img.setImageBitmap(bmp);
						}
					});
				}
			}
		});
		t.start();
	}

	/**
	 * Runs on the caller's thread and does network I/O, so it must not be called on the UI thread.
	 * Returns true only if the bitmap was both downloaded and written under the cache name.
	 */
	public static boolean download(Media resource) {
		boolean ret = false;
		Bitmap bmp = downloadBmp(resource.getUrl());
		if (bmp != null) {
			String fname = getImageFullFilename(resource.getUrl());
			ret = BitmapToDisk(bmp, fname);
		}
		return ret;
	}

	static class FlushedInputStream extends FilterInputStream {
		public FlushedInputStream(InputStream inputStream) {
			super(inputStream);
		}

		@Override
		public long skip(long n) throws IOException {
			long totalBytesSkipped = 0L;
			while (totalBytesSkipped < n) {
				long bytesSkipped = in.skip(n - totalBytesSkipped);
				if (bytesSkipped == 0L) {
					int b = read();
					if (b < 0)
						break; // we reached EOF
					else
						bytesSkipped = 1; // we read one byte
				}
				totalBytesSkipped += bytesSkipped;
			}
			return totalBytesSkipped;
		}
	}
}
