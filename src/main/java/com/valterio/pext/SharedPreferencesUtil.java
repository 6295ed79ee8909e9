/*
 * Returns the app's private SharedPreferences file named "default", taken from the application
 * context.
 */
package com.valterio.pext;

import android.app.Activity;
import android.content.SharedPreferences;

public class SharedPreferencesUtil {
    public static SharedPreferences getDefaultSharedPreferences() {
        return ApplicationUtil.getApplicationContext()
                .getSharedPreferences("default", Activity.MODE_PRIVATE);
    }
}
