package com.valterio.pext;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * A RelativeLayout that lets its owner measure and place children by hand. Each callback runs
 * after the layout's own pass, so what it does wins.
 */
public class ManualRelativeLayout extends RelativeLayout {
    public interface OnMeasure {
        void onMeasure(int widthMeasureSpec, int heightMeasureSpec);
    }

    public interface OnLayout {
        void onLayout(ManualRelativeLayout layout, boolean changed, int l, int t, int r, int b);
    }

    private OnMeasure onMeasure;
    private OnLayout onLayout;

    public ManualRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnMeasure(OnMeasure onMeasure) {
        this.onMeasure = onMeasure;
    }

    public void setOnLayout(OnLayout onLayout) {
        this.onLayout = onLayout;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (onMeasure != null) {
            onMeasure.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (onLayout != null) {
            onLayout.onLayout(this, changed, l, t, r, b);
        }
    }
}
