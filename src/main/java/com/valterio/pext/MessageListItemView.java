/*
 * A frame layout that inflates the message_list_item layout into itself and exposes the inflated
 * child views as public fields, so other code can fill in a message row without looking views up
 * again. Every constructor inflates the layout, so the fields are set however the view is created,
 * whether in code or from XML.
 */
package com.valterio.pext;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

public class MessageListItemView extends FrameLayout {

    public boolean isOtherPartyView;

    public MessageListItemView(Context context) {
        super(context);

        inflateLayout();
    }

    public MessageListItemView(Context context, AttributeSet attrs) {
        super(context, attrs);

        inflateLayout();
    }

    public MessageListItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        inflateLayout();
    }

    /**
     * Passing this view as the root attaches the layout's views as its children, so findViewById
     * searches them. Each cast must match the view type declared in the layout, or construction
     * throws ClassCastException.
     */
    private void inflateLayout() {
        View.inflate(getContext(), R.layout.message_list_item, this);

        leftImage = (ImageView) findViewById(R.id.leftImage);
        leftButton = (ImageButton) findViewById(R.id.leftButton);
        leftProgressBar = (ProgressBar) findViewById(R.id.leftProgressBar);
        rightImage = (ImageView) findViewById(R.id.rightImage);
        rightButton = (ImageButton) findViewById(R.id.rightButton);
        rightProgressBar = (ProgressBar) findViewById(R.id.rightProgressBar);
        messageLabel = (TextView) findViewById(R.id.messageLabel);
        dateLabel = (TextView) findViewById(R.id.dateLabel);
        nameLabel = (TextView) findViewById(R.id.nameLabel);
        imageView = (HeightForWidthImageView) findViewById(R.id.imageView);
        hashtagLabel = (TextView) findViewById(R.id.hashtagLabel);
        imageContainer = (ManualRelativeLayout) findViewById(R.id.imageContainer);
        labelContainer = (FrameLayout) findViewById(R.id.labelContainer);
    }


    /**
     * Assigned only by inflateLayout; findViewById leaves a field null when the layout has no view
     * with that id.
     */
    public ImageView leftImage;
    public ImageButton leftButton;
    public ProgressBar leftProgressBar;

    public ImageView rightImage;
    public ImageButton rightButton;
    public ProgressBar rightProgressBar;

    public TextView messageLabel;
    public TextView dateLabel;
    public TextView nameLabel;
    public HeightForWidthImageView imageView;

    public ManualRelativeLayout imageContainer;
    public FrameLayout labelContainer;
    public TextView hashtagLabel;

}
