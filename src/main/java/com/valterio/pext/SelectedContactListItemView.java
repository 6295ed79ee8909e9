/*
 * Gives the selected-contact row in a contact list, reusing the base contact row but inflating its
 * own layout that adds a delete button. It overrides the base class's inflate and bind hooks.
 */
package com.valterio.pext;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

public class SelectedContactListItemView extends ContactListItemView {

    public ImageButton deleteButton;

    public SelectedContactListItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    public SelectedContactListItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public SelectedContactListItemView(Context context) {
        super(context);
    }

    @Override
    protected void inflateLayout() {
        // Inflates straight into this view, so the layout's children become children of the row.
        View.inflate(getContext(), R.layout.selected_contact_list_item, this);
    }

    @Override
    protected void assignViews() {
        // Binds the base class's views first, then looks up the delete button that only this
        // layout provides.
        super.assignViews();
        deleteButton = (ImageButton)findViewById(R.id.deleteButton);
    }
}
