package com.quasanor.VRSportSimple.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.Base64;
import android.util.DisplayMetrics;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Image helpers for uploads and shares.
 */
public class BitmapUtil {

    /**
     * Decodes an image file, sampled down by powers of two while it stays at least screen-sized.
     */
    public static Bitmap loadBitmap(Context context, String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int sampleSize = 1;
        while (options.outWidth / (sampleSize * 2) >= metrics.widthPixels
                && options.outHeight / (sampleSize * 2) >= metrics.heightPixels)
            sampleSize *= 2;
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Re-encodes the bitmap as JPEG at quality (0-100) and decodes the result.
     */
    public static Bitmap compressBitmap(Bitmap bitmap, int quality) {
        byte[] jpeg = toJpeg(bitmap, quality);
        return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
    }

    /**
     * The bitmap as JPEG in Base64, the form of the base64Img uploads.
     */
    public static String bitmapToBase64(Bitmap bitmap) {
        return Base64.encodeToString(toJpeg(bitmap, 100), Base64.DEFAULT);
    }

    /**
     * Draws overlay over background, both from the top left corner, on a bitmap as large as both.
     */
    public static Bitmap combineBitmaps(Bitmap background, Bitmap overlay) {
        Bitmap result = Bitmap.createBitmap(Math.max(background.getWidth(), overlay.getWidth()),
                Math.max(background.getHeight(), overlay.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(background, 0, 0, null);
        canvas.drawBitmap(overlay, 0, 0, null);
        return result;
    }

    /**
     * Saves the bitmap as a JPEG in the external cache dir and returns its path, or null when it
     * could not be written.
     */
    public static String saveBitmap(Context context, Bitmap bitmap) {
        File file = new File(context.getExternalCacheDir(), System.currentTimeMillis() + ".jpg");
        return writeBitmap(bitmap, Bitmap.CompressFormat.JPEG, file) ? file.getAbsolutePath() : null;
    }

    /**
     * Writes a bitmap resource (e.g. the launcher icon) to file as PNG.
     */
    public static void saveResourceToFile(int resId, Context context, File file) {
        writeBitmap(BitmapFactory.decodeResource(context.getResources(), resId), Bitmap.CompressFormat.PNG, file);
    }

    private static byte[] toJpeg(Bitmap bitmap, int quality) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream);
        return stream.toByteArray();
    }

    private static boolean writeBitmap(Bitmap bitmap, Bitmap.CompressFormat format, File file) {
        try (FileOutputStream stream = new FileOutputStream(file)) {
            return bitmap.compress(format, 100, stream);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
}
