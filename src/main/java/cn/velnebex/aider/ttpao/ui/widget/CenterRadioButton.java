/*
 * Centres a radio button's left drawable together with its text by drawing the content with left
 * gravity and shifting the canvas by half the unused width. The drawn width is the measured text
 * plus the drawable's intrinsic width and the compound padding. When that is wider than the room
 * inside the padding, the offset is negative and no shift is applied.
 */
package cn.velnebex.aider.ttpao.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.RadioButton;

/**
 * A RadioButton whose left drawable and text are drawn together in the middle of the button,
 * instead of the drawable at the left edge.
 */
public class CenterRadioButton extends RadioButton {

    public CenterRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable left = getCompoundDrawables()[0];
        if (left != null) {
            // Shifts the left-aligned drawable and text so that the pair is centred.
            setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            float contentWidth = getPaint().measureText(getText().toString()) + left.getIntrinsicWidth()
                    + getCompoundDrawablePadding();
            float offset = (getWidth() - getPaddingLeft() - getPaddingRight() - contentWidth) / 2;
            if (offset > 0) {
                canvas.translate(offset, 0);
            }
        }
        super.onDraw(canvas);
    }
}
