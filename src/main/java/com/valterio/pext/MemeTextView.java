package com.valterio.pext;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextPaint;
import android.widget.TextView;

/**
 * Draws its text with a black outline, then fills it in the text colour, as the shared image's text
 * is drawn (a stroke 4 wide at text size 60).
 */
public class MemeTextView extends TextView {
    /**
     * Set while onDraw swaps the colours, so those changes don't ask for another draw.
     */
    private boolean drawing;

    public MemeTextView(Context context) {
        super(context);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        ColorStateList fillColors = getTextColors();
        TextPaint paint = getPaint();
        drawing = true;

        setTextColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(getTextSize() / 15);
        paint.setFakeBoldText(true);
        super.onDraw(canvas);

        setTextColor(fillColors);
        paint.setStyle(Paint.Style.FILL);
        paint.setFakeBoldText(false);
        super.onDraw(canvas);

        drawing = false;
    }

    @Override
    public void invalidate() {
        if (!drawing) {
            super.invalidate();
        }
    }
}
