package info.selvitia.android;

import android.graphics.BitmapFactory;

/**
 * Decoding helpers for large pictures.
 */
public class BitmapUtils {
    /**
     * Largest power of two that keeps the decoded picture at least reqWidth x reqHeight; the
     * options hold the size read with inJustDecodeBounds.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int halfHeight = options.outHeight / 2;
        int halfWidth = options.outWidth / 2;
        int inSampleSize = 1;
        if (reqWidth > 0 && reqHeight > 0) {
            while (halfHeight / inSampleSize >= reqHeight && halfWidth / inSampleSize >= reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }
}
