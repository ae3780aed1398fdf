package io.crossroad.app.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.view.Display;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class Tools {

    /**
     * Thumbnails are decoded at the smallest power-of-two scale that keeps both sides at least
     * this size.
     */
    private static final int THUMB_SIZE = 200;

    public static void closeKeyboard(Activity activity, EditText editText) {
        if (editText == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    /**
     * Size of the activity's display in pixels.
     */
    public static Point getScreenSize(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size;
    }

    /**
     * Decodes a local image file at a reduced scale for a thumbnail. Null when the file is not
     * a readable image.
     */
    public static Bitmap loadBitmapThumb(String path) {
        if (path == null) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int scale = 1;
        while (options.outWidth / (scale * 2) >= THUMB_SIZE && options.outHeight / (scale * 2) >= THUMB_SIZE) {
            scale *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = scale;
        return BitmapFactory.decodeFile(path, options);
    }
}
