/*
 * Decodes images shrunk by a power-of-two sample size: it first reads only the bounds, then picks
 * the largest factor that keeps both sides above the requested size, then decodes the pixels.
 */
package com.valterio.pext;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

public class BitmapFactoryUtil {
    public static Bitmap decodeStream(InputStream is, int reqWidth, int reqHeight) {
        BufferedInputStream bufferedInput = new BufferedInputStream(is);
        // The mark lets reset rewind to the start after the bounds pass has read the stream.
        bufferedInput.mark(Integer.MAX_VALUE);

        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(bufferedInput, null, options);

        options.inJustDecodeBounds = false;
        options.inSampleSize = 1;

        // For height 2000 and width 1500 with 400 by 300 requested, factor 2 gives 1000 by 750 and
        // 4 gives 500 by 375, both still larger, but 8 would drop the height to 250, so the loop
        // stops at 4.
        while (options.outHeight / (options.inSampleSize * 2) > reqHeight &&
               options.outWidth / (options.inSampleSize * 2) > reqWidth) {

            options.inSampleSize *= 2;
        }

        try {
            bufferedInput.reset();
        } catch (IOException e) {
            Log.e("", "", e);
        }

        return BitmapFactory.decodeStream(bufferedInput, null, options);
    }

    public static Bitmap decodeFile(String fileName, int reqWidth, int reqHeight) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(fileName, options);

        options.inJustDecodeBounds = false;
        options.inSampleSize = 1;

        while (options.outHeight / (options.inSampleSize * 2) > reqHeight &&
                options.outWidth / (options.inSampleSize * 2) > reqWidth) {

            options.inSampleSize *= 2;
        }

        return BitmapFactory.decodeFile(fileName, options);
    }
}
