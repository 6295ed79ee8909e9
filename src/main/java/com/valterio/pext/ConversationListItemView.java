/*
 * Inflates the layout for one conversation row into this frame and exposes its profile image,
 * other-party label, message preview and date views as public fields that callers fill directly.
 * All three constructors inflate, so the fields are assigned once the object is built.
 */
package com.valterio.pext;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

public class ConversationListItemView extends FrameLayout {
    public ImageView profileImageView;
    public TextView otherPartyLabel;
    public TextView messageLabel;
    public TextView dateLabel;

    public ConversationListItemView(Context context) {
        super(context);
        inflateLayout();
    }

    public ConversationListItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateLayout();
    }

    public ConversationListItemView(Context context, AttributeSet attrs,
                                    int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflateLayout();
    }

    private void inflateLayout() {
        View.inflate(getContext(), R.layout.conversation_list_item, this);

        // Any of these fields is null if the layout has no view with the matching id, since
        // findViewById returns null then.
        profileImageView = (ImageView) findViewById(R.id.profileImageView);
        otherPartyLabel = (TextView) findViewById(R.id.otherPartyLabel);
        messageLabel = (TextView) findViewById(R.id.messageLabel);
        dateLabel = (TextView) findViewById(R.id.dateLabel);
    }
}
