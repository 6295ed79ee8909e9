/*
 * Builds a line of small icons, one for each supported app found installed on the device. The
 * result is a spannable string that a text view can show directly.
 */
package com.valterio.pext;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;

import java.util.HashMap;

public class ThirdPartyUtil {

    /**
     * The black flag picks between two icon sets for the same five packages.
     */
    public static Spannable getAppIcons(Context context, boolean black) {
        // Package name mapped to resource ID
        HashMap<String, Integer> appMap = new HashMap<String, Integer>();
        appMap.put("com.facebook.katana", black ? R.drawable.ic_facebook_black : R.drawable.ic_facebook_grey);
        appMap.put("com.instagram.android", black ? R.drawable.ic_instagram_black : R.drawable.ic_instagram_grey);
        appMap.put("com.whatsapp", black ? R.drawable.ic_whatsapp_black : R.drawable.ic_whatsapp_grey);
        appMap.put("com.twitter.android", black ? R.drawable.ic_twitter_black : R.drawable.ic_twitter_grey);
        appMap.put("com.android.mms", black ? R.drawable.ic_messages_black : R.drawable.ic_messages_grey);

        SpannableStringBuilder ssb = new SpannableStringBuilder();
        // HashMap iteration order is not insertion order, so the icons may appear in any order. If
        // none of the packages are installed, the result is empty.
        for (String packageName : appMap.keySet()) {
            if (isPackageInstalled(context, packageName)) {
                Bitmap bitmap = BitmapFactory.decodeResource(
                        context.getResources(), appMap.get(packageName));
                // Each icon is scaled to a 15 dp square converted to pixels, so its size matches
                // across screen densities.
                int pixels = ImageUtil.pxFromDp(context, 15);
                bitmap = Bitmap.createScaledBitmap(bitmap, pixels, pixels, true);
                // Each icon is drawn over a one-character space, and icons after the first are
                // separated by a plain space.
                Spannable imageSpan = new SpannableString(" ");
                imageSpan.setSpan(
                    new ImageSpan(context, bitmap, ImageSpan.ALIGN_BOTTOM),
                    0, 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                if (ssb.length() > 0)
                    ssb.append(" ");
                ssb.append(imageSpan);
            }
        }
        return ssb;
    }

    public static boolean isPackageInstalled(Context context, String packageName) {
        PackageManager packageManager = context.getPackageManager();
        boolean installed = true;
        try {
            // getPackageInfo throws NameNotFoundException for a package that is not installed;
            // that exception is the only thing that sets the result to false.
            packageManager.getPackageInfo(packageName,
                    PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }
}
