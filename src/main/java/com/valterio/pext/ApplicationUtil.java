/*
 * Returns the same context as Application.getDefaultApplicationContext, which needs
 * Application.onCreate to have run.
 */
package com.valterio.pext;

import android.content.Context;

public class ApplicationUtil {

    public static Context getApplicationContext() {
        return Application.getDefaultApplicationContext();
    }

}
