/*
 * Renders a view into an ARGB_8888 bitmap and writes it as a JPEG named by the current time. The
 * file goes to the app's external cache directory, or to its internal files directory when
 * external storage is not mounted. saveScreenshot ties these steps together and returns the path,
 * or an empty string when writing fails.
 */
package com.quasanor.VRSportSimple.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 用于界面截图的工具类
 */
public class ScreenshotUtil {

    /**
     * 待截图的根视图
     * @param view  The views to be screened
     * @return      The Bitmap of screenshot
     */
    public static Bitmap captureView(View view) {
        // The view must already be laid out, because a width or height of 0 makes createBitmap
        // throw. At 4 bytes per pixel, a 1080×1920 view takes about 8.3 MB.
        Bitmap bitmap = Bitmap.createBitmap(
                view.getWidth(),
                view.getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);
        return bitmap;
    }

    /**
     * 检查外部存储是否已经挂载
     */
    private static Boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return state.equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * 格式化时间戳为年月日等
     * @param timestamp     时间戳
     * @param dateFormat    格式
     * @return              格式化的字符串
     */
    private static String formatTimestamp(long timestamp, String dateFormat) {
        Date date = new Date(timestamp);
        SimpleDateFormat format = new SimpleDateFormat(dateFormat);
        return format.format(date);
    }

    /**
     * 保存截取的图片
     * @return  The saved path
     */
    public static String saveScreenshot(Context context, View view) {
        // The name has one-second resolution, so two saves within the same second write to the
        // same file and the second overwrites the first.
        String time = formatTimestamp(System.currentTimeMillis(), "yyyyMMddHHmmss");
        String file = time + ".jpg";
        String fullPath = isExternalStorageMounted() ?
                context.getExternalCacheDir() + File.separator + file :
                context.getFilesDir() + File.separator + file;
        Bitmap bitmap = captureView(view);
        try (FileOutputStream outputStream = new FileOutputStream(fullPath)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
            outputStream.flush();
        } catch (IOException e) {
            e.printStackTrace();
            // Removes any partial file before reporting failure with an empty string.
            new File(fullPath).delete();
            return "";
        }
        return fullPath;
    }
}
