/*
 * Message entry bar that inflates its layout in every constructor and exposes the hashtag, send
 * and overlaid buttons and the edit field as public fields for callers to wire up.
 */
package com.valterio.pext;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

public class ComposeBar extends FrameLayout {

    public ComposeBar(Context context) {
        super(context);
        inflateLayout();
    }

    public ComposeBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateLayout();
    }

    public ComposeBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        inflateLayout();
    }

    private void inflateLayout() {
        View.inflate(getContext(), R.layout.compose_bar, this);

        hashtagButton = (Button) findViewById(R.id.hashtagButton);
        sendButton = (Button) findViewById(R.id.sendButton);
        // The layout's editText view must be an EditTextWithBackListener or this cast throws.
        editText = (EditTextWithBackListener) findViewById(R.id.editText);
        overlaidButton = (Button) findViewById(R.id.overlaidButton);
    }

    public Button hashtagButton;
    public Button sendButton;
    public EditTextWithBackListener editText;
    public Button overlaidButton;
}
