/*
 * Helpers for sharing bitmaps as files and for converting between pixels and density-independent
 * pixels. getImageUri gets a uniquely named empty file from createSharableImageFile, writes the
 * JPEG into it, and turns it into a content URI with getUriForShareableImageFile.
 */
package com.valterio.pext;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

public class ImageUtil {
    /**
     * Writes the bitmap as a JPEG at quality 95 to a new file under files/share and returns a
     * content URI for it. Returns null if the file cannot be made, opened or closed.
     */
    public static Uri getImageUri(Context inContext, Bitmap inImage) {
        Uri uri = null;
        File file = createSharableImageFile(inContext);
        if (file != null) {
            FileOutputStream fOut;
            try {
                file.createNewFile();
                fOut = new FileOutputStream(file);
            } catch (IOException e) {
                Crashlytics.logException(e);
                return null;
            }
            inImage.compress(Bitmap.CompressFormat.JPEG, 95, fOut);
            try {
                fOut.close();
            } catch (IOException e) {
                Crashlytics.logException(e);
                return null;
            }
            uri = getUriForShareableImageFile(inContext, file);
        }
        return uri;
    }

    /**
     * Creates files/share if needed, then an empty file with a random UUID name; returns null if
     * that file could not be created or already existed.
     */
    public static File createSharableImageFile(Context context) {
        File shareDir = new File(context.getFilesDir(), "share");

        if (!shareDir.exists()) {
            shareDir.mkdirs();
        }
        File shareFile = new File(shareDir, UUID.randomUUID() + ".jpg");
        try {
            if (shareFile.createNewFile()) {
                return shareFile;
            }
        } catch (IOException e) {
            Crashlytics.logException(e);
        }
        return null;
    }

    public static Uri getUriForShareableImageFile(Context context, File file) {
        // The authority must match a FileProvider declared for the app, and the file must lie
        // under a path it exposes.
        return FileProvider.getUriForFile(context, "com.valterio.pext.fileprovider", file);
    }

    /**
     * Truncates: at density 2.0, 3 px gives 1 dp.
     */
    public static int dpFromPx(Context context, float px) {
        return (int)(px / context.getResources().getDisplayMetrics().density);
    }

    /**
     * At density 1.5, 10 dp gives 15 px.
     */
    public static int pxFromDp(Context context, float dp) {
        return (int)(dp * context.getResources().getDisplayMetrics().density);
    }
}
