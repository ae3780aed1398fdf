/*
 * Stand-in for the device's MediaStore images provider (authority "media"), which Robolectric does
 * not have. It answers queries of content://media/external/images/media from the picture files on
 * external storage as they are at query time, as the media scanner would have indexed them: _id,
 * _data (absolute path), bucket_display_name (the folder name), date_modified, mime_type.
 * Folders holding a .nomedia file are left out, as the scanner does. It is read-only.
 */
package io.crossroad.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MediaStoreProvider extends ContentProvider {

    private static final String[] COLUMNS = {MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA,
            MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.MediaColumns.DATE_MODIFIED,
            MediaStore.MediaColumns.MIME_TYPE};

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Unlike the platform MediaStore, selection, selectionArgs and sortOrder are ignored.
        // Every scanned image is returned in the order the scan finds it.
        if (!MediaStore.Images.Media.EXTERNAL_CONTENT_URI.equals(uri)) {
            throw new IllegalArgumentException("unknown uri " + uri);
        }
        String[] columns = projection != null ? projection : COLUMNS;
        MatrixCursor cursor = new MatrixCursor(columns);
        List<File> images = new ArrayList<File>();
        scan(Environment.getExternalStorageDirectory(), images);
        // _id values restart at 1 on each query, following the scan order. In the real MediaStore
        // a row keeps its id across queries.
        long id = 1;
        for (File f : images) {
            Object[] row = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                row[i] = value(columns[i], f, id);
            }
            cursor.addRow(row);
            id++;
        }
        return cursor;
    }

    private static Object value(String column, File f, long id) {
        switch (column) {
            case MediaStore.MediaColumns._ID: return id;
            case MediaStore.MediaColumns.DATA: return f.getAbsolutePath();
            case MediaStore.Images.Media.BUCKET_DISPLAY_NAME: return f.getParentFile().getName();
            case MediaStore.MediaColumns.DATE_MODIFIED: return f.lastModified() / 1000;
            case MediaStore.MediaColumns.MIME_TYPE: return mime(f.getName());
            default: throw new IllegalArgumentException("unknown column " + column);
        }
    }

    private static String mime(String name) {
        String n = name.toLowerCase(Locale.US);
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".gif")) return "image/gif";
        if (n.endsWith(".webp")) return "image/webp";
        return null;
    }

    private static void scan(File folder, List<File> images) {
        File[] files = folder.listFiles();
        if (files == null || new File(folder, ".nomedia").exists()) return;
        for (File f : files) {
            if (f.isDirectory()) scan(f, images);
            else if (mime(f.getName()) != null) images.add(f);
        }
    }

    @Override
    public String getType(Uri uri) {
        return MediaStore.Images.Media.CONTENT_TYPE;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("read-only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read-only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read-only");
    }
}
