/*
 * Writes the lifecycle state of a fragment or activity to the Crashlytics log, so it accompanies
 * any later crash report. logFragmentState first logs the host activity when the fragment is
 * attached, then the fragment's own flags.
 */
package com.valterio.pext;

import android.app.Activity;
import android.app.Fragment;

import com.crashlytics.android.Crashlytics;

public class CrashlyticsUtil {

    public static void logFragmentState(Fragment fragment) {
        Activity activity = fragment.getActivity();
        if (activity != null) {
            logActivityState(activity);
        }
        // getActivity is read again for the message, and it prints as "null" when the fragment is
        // detached.
        Crashlytics.log("Fragment: " + fragment.getClass().getSimpleName()
                + " isDetached: " + fragment.isDetached()
                + " isResumed: " + fragment.isResumed()
                + " isHidden: " + fragment.isHidden()
                + " isRemoving: " + fragment.isRemoving()
                + "activity: " + fragment.getActivity()
        );
    }

    public static void logActivityState(Activity activity) {
        Crashlytics.log("Activity: " + activity.getClass().getSimpleName()
                + " isDestroyed: " + activity.isDestroyed()
                + " isFinishing: " + activity.isFinishing()
        );
    }


}
