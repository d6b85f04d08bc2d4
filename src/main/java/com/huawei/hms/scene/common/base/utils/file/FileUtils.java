/*
 * Static path helpers that take a file's extension and test whether a name exists among the app's
 * assets or as a regular file on disk.
 */
package com.huawei.hms.scene.common.base.utils.file;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * File checks for model and texture paths.
 */
public final class FileUtils {
    private FileUtils() {
    }

    /** The text after the last dot of the file name, without the dot; "" when there is none. */
    public static String getFileExtension(String path) {
        // Only the name after the last slash is searched, so "dir.v2/model" gives "" rather than
        // "v2/model".
        String name = path.substring(path.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1);
    }

    public static boolean checkAssetsFileExists(Context context, String name) {
        // Asset names are relative, so one leading slash is dropped: "/a.glb" is opened as
        // "a.glb".
        String assetName = name.startsWith("/") ? name.substring(1) : name;
        try (InputStream in = context.getAssets().open(assetName)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public static boolean checkFileSystemFileExists(String path) {
        return new File(path).isFile();
    }
}
