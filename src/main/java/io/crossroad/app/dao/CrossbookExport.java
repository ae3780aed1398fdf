/*
 * Copies a list of media images into the device's public DCIM folder on a background thread, while
 * a modal horizontal progress dialog shows the percentage done. The dialog is built in the
 * constructor, shown in onPreExecute, updated through publishProgress and onProgressUpdate, and
 * dismissed in onPostExecute, so the activity passed in must stay alive for the whole run. Each
 * media resolves to either its local file or the cached copy of its remote image. A failure on one
 * item is logged and skipped rather than stopping the export.
 */
package io.crossroad.app.dao;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Environment;

import io.crossroad.app.R;
import io.crossroad.app.model.Media;
import io.crossroad.app.utils.ImageCache;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public  class CrossbookExport extends AsyncTask<Void, Integer, Void> {

    private Activity _activity;
    private List<Media> _medias;
    private String _eventTitle;
    private ProgressDialog _dialog;

    public CrossbookExport(Activity activity, String eventTitle, List<Media> medias) {
        this._activity = activity;
        this._medias = medias;
        this._eventTitle = eventTitle;
        this._dialog = new ProgressDialog(_activity);
    }

    @Override
    protected void onPreExecute() {
        _dialog.setMessage(this._activity.getString(R.string.export_crossbook_in_progress));
        _dialog.setMax(100);
        _dialog.setCancelable(false);
        _dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        _dialog.show();
    }


    @Override
    protected Void doInBackground(Void... params) {
        int total = _medias.size();
        int count = 0;
        // Zero is published first so the bar starts empty; with an empty list the loop never runs,
        // so the division below never sees a zero total.
        publishProgress(0);
        for (Media m : _medias) {
            try {
                File src = null;
                if (m.getFilename() == null || m.getFilename().equals(""))  {
                    // No local file: fall back to the cached copy of the remote image
                    String filename = ImageCache.getFullFilename(m.getFinalUri());
                    src = new File(ImageCache.getCacheFolderPath() + filename);
                } else {
                    src = new File(m.getFilename());
                }
                if (src.exists()) {
                    File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
                    // Prefers DCIM/Camera when it already exists, otherwise files go straight into
                    // DCIM; neither folder is created here.
                    if (new File(folder, "Camera").exists()) {
                        folder = new File(folder, "Camera");
                    }
                    // count is raised for every item, whether copied, skipped or failed, so the
                    // suffix matches list position: title "Summer trip" and the third item give
                    // Summer_trip3.jpg. A file already there with that name is overwritten.
                    File dst = new File(folder, _eventTitle.replace(" ", "_") + (count + 1) +".jpg");
                    copy(src, dst);
                }
                count++;
            } catch (Exception e) {
                e.printStackTrace();
                count++;
            }
            // Progress is the share of items handled so far, e.g. 3 of 4 gives 75.
            double percent = 100.0 * count / total;
            publishProgress((int) percent);
        }
        return null;
    }

    /**
     * Streams src into dst in 1 KB chunks; the finally block closes the input even when opening
     * the output throws.
     */
    private void copy(File src, File dst) throws IOException {
        InputStream in = new FileInputStream(src);
        OutputStream out = null;
        try {
            out = new FileOutputStream(dst);
            // Transfer bytes from in to out
            byte[] buf = new byte[1024];
            int len;
            // read returns -1 at end of stream, which ends the loop.
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        } finally {
            in.close();
            if (out != null) {
                out.close();
            }
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        _dialog.setProgress(values[0]);
    }


    @Override
    protected void onPostExecute(Void aVoid) {
        _dialog.dismiss();
    }
}
