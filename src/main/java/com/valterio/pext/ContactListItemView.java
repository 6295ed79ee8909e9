/*
 * Contact row that inflates a layout and then looks up its picture, name and phone views into
 * public fields. Every constructor runs the two protected hooks in that order, so a subclass can
 * swap the layout and add its own lookups.
 */
package com.valterio.pext;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

public class ContactListItemView extends FrameLayout {

    public ContactListItemView(Context context) {
        super(context);
        inflateLayout();
        assignViews();
    }

    public ContactListItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateLayout();
        assignViews();
    }

    public ContactListItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        inflateLayout();
        assignViews();
    }

    protected void inflateLayout() {
        View.inflate(getContext(), R.layout.contact_list_item, this);
    }

    /**
     * Lookups search only this view's children, so the inflated layout must carry these ids.
     */
    protected void assignViews() {
        profileImageView = (ImageView) this.findViewById(R.id.profileImageView);
        nameLabel = (TextView) this.findViewById(R.id.nameLabel);
        phoneLabel = (TextView) this.findViewById(R.id.phoneLabel);
    }

    public ImageView profileImageView;
    public TextView nameLabel;
    public TextView phoneLabel;
}
