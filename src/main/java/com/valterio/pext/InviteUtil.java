package com.valterio.pext;

import android.app.Activity;
import android.content.Intent;

public class InviteUtil {
    /**
     * Lets the user send an invite text through another app.
     */
    public static void showInviteChooser(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.invite_text));
        activity.startActivity(Intent.createChooser(intent, activity.getText(R.string.invite_a_friend)));
    }
}
