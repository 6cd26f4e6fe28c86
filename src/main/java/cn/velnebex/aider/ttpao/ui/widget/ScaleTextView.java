/*
 * Resizes the left compound drawable on every size change so that its height equals one text line,
 * keeping its aspect ratio. Unlike fitTopIcon the scale is not capped, so a small icon is
 * enlarged.
 */
package cn.velnebex.aider.ttpao.ui.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView whose left drawable is scaled to the height of a text line.
 */
public class ScaleTextView extends TextView {

    public ScaleTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        Drawable[] drawables = getCompoundDrawables();
        Drawable left = drawables[0];
        if (left != null && left.getIntrinsicWidth() > 0 && left.getIntrinsicHeight() > 0) {
            // Example: line height 48 and a 64 by 32 icon give scale 1.5 and bounds 96 by 48.
            float scale = getLineHeight() / (float) left.getIntrinsicHeight();
            left.setBounds(0, 0, (int) (left.getIntrinsicWidth() * scale), getLineHeight());
            setCompoundDrawables(left, drawables[1], drawables[2], drawables[3]);
        }
    }
}
