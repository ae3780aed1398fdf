package io.crossroad.app.utils.helpers;

import io.crossroad.app.utils.Logger;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

public class FileHelper {

    /**
     * Copies src over dst, replacing its content. Returns false when the copy failed.
     */
    public boolean copyFile(File src, File dst) {
        try {
            FileUtils.copyFile(src, dst);
            return true;
        } catch (IOException e) {
            Logger.e("Copy of " + src.getAbsolutePath() + " failed: " + e.getMessage());
            return false;
        }
    }
}
