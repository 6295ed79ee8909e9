/*
 * Builds the header row shown above the conversation list. It inflates a fixed layout into itself
 * and caches its two tappable rows and one label. It then fills that label with a localized "send
 * with" string, followed on a new line by app icons from ThirdPartyUtil. Each of the three
 * constructors runs the same inflation, so the views exist before either click-listener setter can
 * be called.
 */
package com.valterio.pext;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ConversationListItemTopMenuView extends FrameLayout {
    private LinearLayout sendWithLayout;
    private LinearLayout newGroupLayout;
    private TextView sendWithTextView;

    public ConversationListItemTopMenuView(Context context) {
        super(context);
        inflateLayout();
    }

    public ConversationListItemTopMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateLayout();
    }

    public ConversationListItemTopMenuView(Context context, AttributeSet attrs,
                                           int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflateLayout();
    }

    private void inflateLayout() {
        View.inflate(getContext(), R.layout.conversation_list_top_menu, this);
        sendWithLayout = (LinearLayout) findViewById(R.id.sendWithButton);
        newGroupLayout = (LinearLayout) findViewById(R.id.newGroupButton);
        sendWithTextView = (TextView) findViewById(R.id.sendWithTextView);

        // The label is filled only once, at inflation, so icons are read from ThirdPartyUtil only
        // when a view is built.
        setSendWithText();
    }

    private void setSendWithText() {
        String sendWith = getContext().getString(R.string.send_with);
        // The trailing newline puts the icons on a second line below the text, and
        // BufferType.SPANNABLE keeps any spans carried by the appended icon text.
        SpannableStringBuilder ssb = new SpannableStringBuilder(sendWith + "\n");
        ssb.append(ThirdPartyUtil.getAppIcons(getContext(), false));
        sendWithTextView.setText(ssb, TextView.BufferType.SPANNABLE);
    }

    public void setSendWithOtherAppsClickListener(OnClickListener listener) {
        sendWithLayout.setOnClickListener(listener);
    }

    public void setNewGroupClickListener(OnClickListener listener) {
        newGroupLayout.setOnClickListener(listener);
    }

}
