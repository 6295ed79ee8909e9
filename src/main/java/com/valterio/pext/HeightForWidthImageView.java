/*
 * An ImageView that takes its width from the parent and sets its height to keep an image's aspect
 * ratio. The ratio comes from the shown bitmap's size, otherwise from a size given earlier via
 * setExpectedSize, and with neither it measures as a normal ImageView.
 */
package com.valterio.pext;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Size;
import android.widget.ImageView;

public class HeightForWidthImageView extends ImageView {
    private Size expectedSize;

    public HeightForWidthImageView(Context context) {
        super(context);
    }

    public HeightForWidthImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HeightForWidthImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setExpectedSize(Size expectedSize) {
        this.expectedSize = expectedSize;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Size size = expectedSize;

        // if an image is set, try getting size from it instead
        Drawable drawable = getDrawable();
        // A shown bitmap's intrinsic size overrides expectedSize.
        if (drawable != null && drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            size = new Size(bitmapDrawable.getIntrinsicWidth(), bitmapDrawable.getIntrinsicHeight());
        }

        // With no usable ratio, including a zero or negative dimension that would break the
        // division, measuring is left to ImageView.
        if (size == null || size.getWidth() <= 0 || size.getHeight() <= 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        int width = MeasureSpec.getSize(widthMeasureSpec);
        // The width from the spec is used whatever its mode. Width 300 with a 600×400 size gives
        // 300 / 600 × 400 = 200, and the float result is truncated.
        int height = (int) (((float) width) / size.getWidth() * size.getHeight());
        setMeasuredDimension(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }
}
