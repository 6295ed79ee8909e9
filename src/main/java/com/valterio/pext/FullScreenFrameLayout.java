package com.valterio.pext;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * Root of the conversation and compose screens, filling the activity's fragment container. How
 * much of the window that is depends on the theme: with an overlaid action bar it is all of it,
 * and hiding the bar while composing does not move the content.
 */
public class FullScreenFrameLayout extends FrameLayout {
    public FullScreenFrameLayout(Context context) {
        super(context);
    }
}
