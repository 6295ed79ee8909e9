/*
 * Contact row variant that inflates a layout with a checkbox image instead of the plain row
 * layout, keeping the base row's picture, name and phone lookups.
 */
package com.valterio.pext;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

public class CheckedContactListItemView extends ContactListItemView {

    public CheckedContactListItemView(Context context) {
        super(context);
    }

    public CheckedContactListItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CheckedContactListItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private ImageView checkbox;

    @Override
    protected void inflateLayout() {
        View.inflate(getContext(), R.layout.checked_contact_list_item, this);
    }

    /**
     * Called from the base constructor before this class's fields initialize; checkbox has no
     * initializer, so the value assigned here survives.
     */
    @Override
    protected void assignViews() {
        super.assignViews();
        checkbox = (ImageView) findViewById(R.id.checkbox);
    }
}
