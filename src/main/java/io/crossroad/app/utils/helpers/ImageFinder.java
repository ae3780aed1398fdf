/*
 * Collects image file paths in two ways: findImages walks the file system, and getCameraImages
 * reads every image row the media store holds for external storage. The walk only enters folders
 * whose lowercase name appears in the image_folders resource array. It keeps files whose lowercase
 * path ends with an entry of the image_formats array, and the constructor loads both arrays once.
 * Results are sets of absolute paths, so a file reached twice appears once.
 */
package io.crossroad.app.utils.helpers;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import io.crossroad.app.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ImageFinder {

    public static final String CAMERA_IMAGE_BUCKET_NAME =
            Environment.getExternalStorageDirectory().toString()
                    + "/DCIM/Camera";
    public static final String CAMERA_IMAGE_BUCKET_ID =
            getBucketId(CAMERA_IMAGE_BUCKET_NAME);

    private String[] _imageFormats;
    /**
     * Compared against lowercased folder names, so only lowercase entries can match.
     */
    private Set<String> _imageFolders = new HashSet<String>();

    public ImageFinder(Context context) {
        init(context);
    }

    private void init(Context context) {
        _imageFolders = new HashSet<String>();
        _imageFolders.addAll(Arrays.asList(context.getResources().getStringArray(R.array.image_folders)));
        _imageFormats = context.getResources().getStringArray(R.array.image_formats);
    }

    private boolean isImage(String fname) {
        fname = fname.toLowerCase();
        for (String ext : _imageFormats) {
            // Extensions are not lowercased here: "IMG.JPG" becomes "img.jpg" and matches only if
            // the array holds a lowercase ".jpg".
            if (fname.endsWith(ext)) {
                return true;
            }
        }
        return false;
    }

    private boolean isImage(File file) {
        return isImage(file.getAbsolutePath());
    }

    /**
     * Scans the top-level entries of the given folder and returns absolute paths. The set removes
     * duplicates.
     */
    public Set<String> findImages(File folder) {
        List<File> images = new ArrayList<File>();
        File[] files = folder.listFiles();
        // listFiles gives null for a folder that can't be read (storage missing or not allowed).
        for (File f : files != null ? files : new File[0]) {
            // Loose files directly inside folder are never added, since loadRecursive ignores
            // anything that is not a listed directory.
            loadRecursive(images, f);
        }
        Set<String> fileNames = new HashSet<String>();
        for (File f : images) {

            fileNames.add(f.getAbsolutePath());
        }
        return fileNames;
    }

    public static String getBucketId(String path) {
        return String.valueOf(path.toLowerCase().hashCode());
    }

    public static Set<String> getCameraImages(Activity context) {
        Set<String> listOfAllImages = new HashSet<String>();
        Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

        String[] projection = {MediaStore.MediaColumns.DATA,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME};

        // With no selection or sort, all external images are returned, not just those in the
        // camera bucket.
        Cursor cursor = context.getContentResolver().query(uri, projection, null,
                null, null);

        int column_index_data = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
        int column_index_folder_name = cursor
                .getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
        while (cursor.moveToNext()) {
            String absolutePathOfImage = cursor.getString(column_index_data);
            listOfAllImages.add(absolutePathOfImage);
        }
        cursor.close();

        return listOfAllImages;
    }

    private void loadRecursive(List<File> files, File folder) {
        // Suppose the array held "dcim" and "camera". For /sdcard, /sdcard/DCIM/Camera/a.jpg is
        // found, but /sdcard/DCIM/Other/b.jpg is not, because "other" stops the descent.
        if (folder.isDirectory() && (_imageFolders.contains(folder.getName().toLowerCase()))) {
            File[] subFiles = folder.listFiles();
            for (File subFile : subFiles != null ? subFiles : new File[0]) {
                if (isImage(subFile)) {
                    files.add(subFile);
                }
                loadRecursive(files, subFile);
            }
        }
    }
}
