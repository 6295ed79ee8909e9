/*
 * A FrameLayout row that inflates its layout into itself from every constructor and exposes the
 * inner TextView for a caller to fill.
 */
package com.valterio.pext;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

public class GroupOperationListItem extends FrameLayout {
    public TextView textView;

    public GroupOperationListItem(Context context) {
        super(context);

        this.inflateLayout();
    }

    public GroupOperationListItem(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.inflateLayout();
    }

    public GroupOperationListItem(Context context, AttributeSet attrs, int defaultStyle) {
        super(context, attrs, defaultStyle);

        this.inflateLayout();
    }

    private void inflateLayout() {
        // Inflated with this view as the parent, so the layout's views become its children and
        // textView can be found right away.
        View.inflate(this.getContext(), R.layout.group_operation_list_item, this);

        textView = (TextView) this.findViewById(R.id.textView);
    }
}
