/*
 * An EditText that passes the Back key, along with its current text, to a listener before the
 * input method handles it. It can also show a clear icon on its right edge, and taps on that icon
 * go to a second listener. The clear icon is simply the right compound drawable, and onTouchEvent
 * checks taps against its bounds with a widened hit area.
 */
package com.valterio.pext;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.EditText;

public class EditTextWithBackListener extends EditText {
    public interface BackListener {
        void onImeBack(EditTextWithBackListener editText, String phrase);
    }

    private BackListener onImeBack;

    public EditTextWithBackListener(Context context) {
        super(context);
    }

    public EditTextWithBackListener(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EditTextWithBackListener(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, @NonNull KeyEvent event) {
        // Fires once per press, on key release, and only when a listener is set; the event then
        // continues through normal dispatch, which supplies the return value.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            if (onImeBack != null)
                onImeBack.onImeBack(this, getText().toString());
        }
        return super.dispatchKeyEvent(event);
    }

    public void setOnEditTextImeBackListener(BackListener listener) {
        onImeBack = listener;
    }

    // Listener notified when the clear button is clicked
    public interface DrawableClickListener {
        void onClickEditText();
    }
    private Drawable clearButton;
    private DrawableClickListener clickListener;

    public void setDrawableClickListener(DrawableClickListener listener) {
        this.clickListener = listener;
    }

    /**
     * Passing false removes the right drawable, which also stops onTouchEvent from treating taps
     * as clear-button clicks.
     */
    public void showClearButton( boolean show) {
        if(null == clearButton)
            clearButton = getResources().getDrawable( R.drawable.ic_delete_edittext );
        setCompoundDrawablesWithIntrinsicBounds(
                0,
                0,
                (show) ? R.drawable.ic_delete_edittext : 0 ,
                0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Index 2 is the right drawable, since getCompoundDrawables returns left, top, right,
        // bottom.
        final Drawable drawableRight = getCompoundDrawables()[2];
        if (event.getAction() == MotionEvent.ACTION_DOWN && drawableRight != null) {

            int actionX = (int) event.getX();
            int actionY = (int) event.getY();
            Rect bounds = drawableRight.getBounds();

            // x becomes the distance from the right edge after adding 13 px of slack, and y is
            // shifted up by 13 px before the bounds check. For example, with width 400, a tap at
            // x=380 and y=30 gives x=400-393=7 and y=17. A tap at x=395 gives -8, which becomes 5
            // after the 13 px is added back. A tap with y at most 13 keeps its raw y.
            int extraTapArea = 13;

            int x = actionX + extraTapArea;
            int y = actionY - extraTapArea;

            x = getWidth() - x;
            if (x <= 0) {
                x += extraTapArea;
            }
            if (y <= 0){
                y = actionY;
            }

            if (bounds.contains(x, y) && clickListener != null) {
                clickListener.onClickEditText();
                // Marking the event cancelled and returning false declines the rest of this
                // gesture, so the tap is not handled as a normal text touch.
                event.setAction(MotionEvent.ACTION_CANCEL);
                return false;
            } else {
                return super.onTouchEvent(event);
            }
        }
        return super.onTouchEvent(event);
    }
}
