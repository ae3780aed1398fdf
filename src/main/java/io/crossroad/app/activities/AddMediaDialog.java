/*
 * Full-screen dialog that lists image paths in a grid, copies the selected ones into the image
 * cache and records them as media of an event. show loads the paths on a background thread, either
 * pending media from the database or images found on external storage, an extra SD card path and
 * the camera. A Handler created on the calling thread then attaches the adapter and hides the
 * loading view. The done button starts a second thread that copies each selected file under a
 * cache name, skips names in the excluded list, inserts a Media row and links it to the event. It
 * then posts to the main looper to notify the listener and dismiss. Dismissing clears pending
 * media rows, and the static IS_VISIBLE tracks whether a dialog is showing.
 */
package io.crossroad.app.activities;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.ExifInterface;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.GridView;

import io.crossroad.app.R;
import io.crossroad.app.adapters.MediaStringAdapter;
import io.crossroad.app.model.Event;
import io.crossroad.app.model.Media;
import io.crossroad.app.model.User;
import io.crossroad.app.utils.ImageCache;
import io.crossroad.app.utils.helpers.DBHelper;
import io.crossroad.app.utils.helpers.FileHelper;
import io.crossroad.app.utils.helpers.ImageFinder;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AddMediaDialog extends Dialog implements View.OnClickListener {
    /**
     * Shared by all instances: set true in show, false in the constructor and in dismiss.
     */
    public static boolean IS_VISIBLE = false;
    private MediaStringAdapter _adapter;
    private Activity _activity;
    private DBHelper _dbHelper;
    /**
     * Null until the import thread handles its first selected file; getFilename and copyFile need
     * it set.
     */
    private File _cacheFolder;
    private boolean _loadPendingMedia;
    /**
     * May be null, in which case no file is treated as already added.
     */
    private List<Media> _excludedMedias;
    private Event _event;
    private User _user;
    private GridView _gridview;
    /**
     * Assigned on the loader thread and read by the handler only after the message sent at the end
     * of loading.
     */
    private List<String> _medias;
    private Animation _fadeout;
    private MediaAddListener _listener;

    public interface MediaAddListener {
        void onMediaAdded();
    }

    public AddMediaDialog(Activity activity, User user, List<Media> excludedMedias, Event event, boolean loadPendingMedia) {
        super(activity, R.style.AppTheme);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.add_media);
        this._activity = activity;
        this._excludedMedias = excludedMedias;
        this._event = event;
        this._user = user;
        this._gridview = (GridView) this.findViewById(R.id.medias);
        this._loadPendingMedia = loadPendingMedia;
        this._fadeout = AnimationUtils.loadAnimation(activity, android.R.anim.fade_out);
        this._dbHelper = DBHelper.getInstance(this.getContext());
        this._cacheFolder = null;
        IS_VISIBLE = false;
    }

    public AddMediaDialog setListener(MediaAddListener listener) {
        this._listener = listener;
        return this;
    }

    @Override
    public void show() {
        super.show();
        IS_VISIBLE = true;

        // A Handler built with no looper binds to the thread that calls show, so handleMessage
        // runs there rather than on the loader thread.
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                _adapter = new MediaStringAdapter(_activity, _medias, _loadPendingMedia);
                _gridview.setAdapter(_adapter);

                // The done listener is attached only after the adapter exists, so onClick always
                // finds _adapter set.
                findViewById(R.id.done_btn).setOnClickListener(AddMediaDialog.this);
                findViewById(R.id.loading).startAnimation(_fadeout);
                findViewById(R.id.loading).setVisibility(View.GONE);
            }
        };

        new Thread(new Runnable() {
            public void run() {
                if (_loadPendingMedia) {
                    loadPendingMedia();
                } else {
                    loadDCIMPictures();
                }
                // Sent only after _medias is assigned, so the handler sees the loaded list.
                handler.sendMessage(handler.obtainMessage());
            }
        }).start();
    }

    private void loadPendingMedia() {
        _medias = DBHelper.getInstance(this.getContext()).getPendingMedia();
    }

    private void loadDCIMPictures() {
        ImageFinder finder = new ImageFinder(this.getContext());
        // The HashSet drops a path that is found by more than one source, for example a camera
        // image that also lies under the external storage root; the order it loses is restored by
        // the sort.
        Set<String> medias = new HashSet<String>();

        _medias = new ArrayList<String>();
        medias.addAll(finder.findImages(Environment.getExternalStorageDirectory()));

        // Fixed secondary SD card path, scanned only if it exists.
        File extSdCard = new File("/storage/extSdCard/");
        if (extSdCard.exists()) {
            medias.addAll(finder.findImages(extSdCard));
        }
        medias.addAll(ImageFinder.getCameraImages(_activity));

        _medias.addAll(medias);

        // Oldest first by lastModified; a missing file reports 0 and so sorts first. Example: a
        // path modified at 100 and one at 200 give [100, 200]. Comparing instead of subtracting
        // the longs avoids overflow in the int result.
        Collections.sort(_medias, new Comparator<String>() {
            @Override
            public int compare(String lhs, String rhs) {
                File f1 = new File(lhs);
                File f2 = new File(rhs);
                return (f1.lastModified() > f2.lastModified()) ? 1 : (f1.lastModified() < f2.lastModified()) ? -1 : 0;
            }
        });

        // View calls are posted to the grid because this method runs on the loader thread; the
        // grid scrolls to the last, newest entry.
        _gridview.post(new Runnable() {
            @Override
            public void run() {
                _gridview.smoothScrollToPosition(_medias.size()-1);
                _gridview.setSelection(_medias.size()-1);
            }
        });
    }

    public void onClick(View v) {
        // Not cancelable, so the user cannot leave the dialog while files are being copied.
        final ProgressDialog dialog = new ProgressDialog(_activity);
        dialog.setIndeterminate(true);
        dialog.setMessage(this.getContext().getString(R.string.importing));
        dialog.setCancelable(false);
        dialog.show();

        // Bound to the main looper so the listener and both dismiss calls run on the UI thread.
        final Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // We only callback if media are really added
                if (_adapter.getSelected().size() > 0) {
                    if (_listener != null) {
                        _listener.onMediaAdded();
                    }
                }
                dialog.dismiss();
                dismiss();
            }
        };

        new Thread(new Runnable() {
            public void run() {
                // The selection is read once on the worker thread, and the handler reads it again
                // to decide on the callback.
                Set<String> files = _adapter.getSelected();
                for (String file : files) {
                    if (_cacheFolder == null) {
                        _cacheFolder = new File(ImageCache.getCacheFolderPath());
                    }
                    // Example: "/sdcard/DCIM/a.jpg" maps to the cache path ending in
                    // "sdcardDCIMajpg.img", and if an excluded Media already has that filename the
                    // file is skipped.
                    String dst = getFilename(file);
                    if (!isAlreadyAdded(dst)) {
                        if (copyFile(file, dst)) {
                            Media media = new Media();
                            media.setFilename(dst);
                            // The date comes from the EXIF data of the copied file and falls back
                            // to the current time.
                            media.setCreatedAt(media.getCurrentDate(getDate(new File(dst))));
                            media.setOwnerId(_user.getUuid());
                            // The row id from the insert is set on the Media before it is linked
                            // to the event.
                            long id = _dbHelper.addMedia(media);
                            media.setId(id);
                            _dbHelper.addEventMedia(_event, media);
                        }
                    }
                }

                // The handler ignores the what value and the payload; the message only signals
                // completion.
                Message message = handler.obtainMessage(1, null);
                handler.sendMessage(message);
            }
        }).start();
    }

    /**
     * Returns the EXIF DateTime as a Calendar, or the current time when the tag is missing, cannot
     * be parsed, or reading the file throws.
     */
    private Calendar getDate(File file) {
        try {
            ExifInterface exif = new ExifInterface(file.getAbsolutePath());
            String date = exif.getAttribute(ExifInterface.TAG_DATETIME);

            if (tryParseDate(date)) {
                return parseDate(date);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return Calendar.getInstance();
    }

    /**
     * A null date makes parse throw, and the exception is caught here, so the result is false.
     */
    private boolean tryParseDate(String date) {
        boolean res = false;
        try {
            SimpleDateFormat form = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
            form.parse(date);
            res = true;
        } catch (Exception e) {
        }

        return res;
    }

    /**
     * Runs only after tryParseDate has succeeded, so the catch here falls back to the current time
     * only in theory.
     */
    private Calendar parseDate(String dateStr) {
        Calendar cal = Calendar.getInstance();
        try {
            SimpleDateFormat form = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
            Date date = form.parse(dateStr);
            cal.setTime(date);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return cal;
    }

    private boolean isAlreadyAdded(String filename) {
        if (_excludedMedias != null) {
            for (Media media : _excludedMedias) {
                // Entries with a null filename are skipped.
                if (media.getFilename() != null && media.getFilename().equals(filename)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns false when the source is missing or FileHelper reports a failed copy; the cache
     * folder is created on demand before copying.
     */
    private boolean copyFile(String src, String dst) {
        boolean ret = false;
        File srcFile = new File(src);
        if (srcFile.exists()) {
            if (!_cacheFolder.exists()) {
                _cacheFolder.mkdirs();
            }

            File dstFile = new File(dst);
            FileHelper helper = new FileHelper();
            if (helper.copyFile(srcFile, dstFile)) {
                ret = true;
            }
        }
        return ret;
    }

    /**
     * Maps the whole path through getFullFilename into the cache folder, e.g. "/sdcard/DCIM/a.jpg"
     * gives "sdcardDCIMajpg.img", so files with the same name from different folders stay apart.
     */
    private String getFilename(String file) {
        File f = new File(_cacheFolder, ImageCache.getFullFilename(file));
        return f.getAbsolutePath();
    }

    /**
     * Any close that goes through dismiss, including the import handler, clears pending media rows
     * before the dialog closes.
     */
    public void dismiss() {
        if (_dbHelper != null) {
            _dbHelper.removePendingMedia();
        }
        super.dismiss();
        IS_VISIBLE = false;
    }
}
