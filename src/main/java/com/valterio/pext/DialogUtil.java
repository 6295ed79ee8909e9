/*
 * Shows simple alert dialogs and blocking progress dialogs. The Fragment-based alert overloads
 * resolve resource ids through the application context and all end in the Context overload. That
 * overload builds an AlertDialog with a single OK button that only closes it. The tag arguments
 * never reach the dialog, and each progress dialog is returned so the caller can dismiss it.
 */
package com.valterio.pext;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;

public class DialogUtil {

    public static void showSimpleDialogWithMessage(Fragment fragment, int messageResourceId) {
        showSimpleDialogWithMessage(fragment,
                Application.getDefaultApplicationContext().getString(messageResourceId), null);
    }

    public static void showSimpleDialogWithMessage(Fragment fragment, int messageResourceId, String tag) {
        showSimpleDialogWithMessage(fragment,
                Application.getDefaultApplicationContext().getString(messageResourceId), null);
    }

    public static void showSimpleDialogWithMessage(Fragment fragment, String message) {
        showSimpleDialogWithMessage(fragment, message, null);
    }

    public static void showSimpleDialogWithMessage(Fragment fragment, String message, String tag) {
        // The fragment's activity is read at call time, and getActivity returns null once the
        // fragment is detached.
        showSimpleDialogWithMessage(fragment.getActivity(), message);
    }

    /**
     * For callers whose fragment may have been detached by the time the message is shown.
     */
    public static void showSimpleDialogWithMessage(Context context, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // A null listener on the neutral button means tapping OK only dismisses the dialog.
        builder.setMessage(message).setNeutralButton(R.string.ok, null);
        builder.create().show();
    }

    public static Dialog showProgressDialogWithMessage(Fragment fragment, int messageResourceId) {
        return showProgressDialogWithMessage(fragment,
                Application.getDefaultApplicationContext().getString(messageResourceId));
    }

    public static Dialog showProgressDialogWithMessage(Fragment fragment, String message) {
        // The dialog cannot be cancelled by Back or by an outside touch, so it stays up until the
        // caller dismisses the returned reference; the message appears as the title.
        ProgressDialog dialog = new ProgressDialog(fragment.getActivity());
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setTitle(message);
        dialog.show();
        return dialog;
    }

}
