package io.crossroad.app.model.local;

import android.graphics.BitmapFactory;
import android.os.Environment;

import io.crossroad.app.model.Media;
import io.crossroad.app.utils.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * What the server needs to open an upload for a media: the size, mime type and MD5 checksum of its
 * file, whether it comes in chunks (never: it is sent in one part) and the media's creation date.
 */
public class UploadCreationTicket {

    private static final String DEFAULT_MIME = "image/jpeg";

    private long filesize;
    private String mime;
    private String checksum;
    private boolean chunked;
    private String created_at;

    public UploadCreationTicket(Media media) {
        File file = getFile(media.getFilename());
        this.filesize = file.length();
        this.mime = getMime(file);
        this.checksum = getChecksum(file);
        this.chunked = false;
        this.created_at = media.getCreatedAt();
    }

    public long getFilesize() { return filesize; }

    public String getMime() { return mime; }

    public String getChecksum() { return checksum; }

    public boolean isChunked() { return chunked; }

    public String getCreated_at() { return created_at; }

    /**
     * Absolute paths are used as they are; others are taken relative to the external storage.
     */
    private static File getFile(String filename) {
        File file = new File(filename);
        if (!file.exists()) {
            file = new File(Environment.getExternalStorageDirectory(), filename);
        }
        return file;
    }

    /**
     * Read from the image itself, since cached copies have lost their extension.
     */
    private static String getMime(File file) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        return options.outMimeType != null ? options.outMimeType : DEFAULT_MIME;
    }

    /**
     * MD5 of the file content as lowercase hex; empty when the file cannot be read.
     */
    private static String getChecksum(File file) {
        InputStream in = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            in = new FileInputStream(file);
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) > 0) {
                digest.update(buffer, 0, read);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            Logger.e("MD5 unavailable: " + e.getMessage());
        } catch (IOException e) {
            Logger.e("Cannot read " + file.getAbsolutePath() + ": " + e.getMessage());
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return "";
    }
}
