package com.quasanor.VRSportSimple.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;

/**
 * The app's storage paths and file helpers. Directory paths end with a separator, so callers
 * append names directly.
 */
public class FileUtil {

    /**
     * The app's own directory on external storage, or null when external storage is unavailable.
     */
    public static String getAppDirPath(Context context) {
        File dir = context.getExternalFilesDir(null);
        return dir == null ? null : dir.getAbsolutePath() + File.separator;
    }

    /**
     * The "photo/" directory inside the app directory, where the camera writes its pictures. It is
     * created when missing.
     */
    public static String getPhotoDirPath(Context context) {
        File dir = new File(getAppDirPath(context), "photo");
        if (!dir.exists() && !dir.mkdirs())
            Log.w("FileUtil", "The path " + dir.getAbsolutePath() + " create fail!");
        return dir.getAbsolutePath() + File.separator;
    }

    /**
     * The file path of a picked image: the path of a file Uri, or the media store's DATA column
     * of a content Uri. Null when the provider has no such path.
     */
    public static String getPathFromUri(Context context, Uri uri) {
        if ("file".equals(uri.getScheme()))
            return uri.getPath();
        Cursor cursor = context.getContentResolver().query(uri,
                new String[] { MediaStore.Images.Media.DATA }, null, null, null);
        if (cursor == null)
            return null;
        String path = cursor.moveToFirst() ? cursor.getString(0) : null;
        cursor.close();
        return path;
    }

    /**
     * Deletes a file, or a directory with everything in it.
     */
    public static boolean deleteFile(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children)
                deleteFile(child);
        }
        return file.delete();
    }
}
