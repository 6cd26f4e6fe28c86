/*
 * Sizes the top icon of a bottom-bar radio button and can draw a red dot beside it. Each size
 * change runs fitTopIcon with the new height. That call shrinks the icon's bounds to the height
 * left after the padding, one text line and the drawable padding. onDraw then reads those bounds
 * to place the dot at the icon's right edge. setRedDotStyle only stores the style and invalidates,
 * so the dot appears or vanishes at the next draw.
 */
package cn.velnebex.aider.ttpao.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RadioButton;
import android.widget.TextView;

/**
 * A bottom-bar RadioButton whose top icon is scaled down to fit above its text, and which can
 * show a small red dot at the icon's top right corner (setRedDotStyle(1)).
 */
public class ScaleRadioButton extends RadioButton {

    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int redDotStyle;

    public ScaleRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The dot colour is fixed here; redDotStyle starts at 0, so no dot is drawn until
        // setRedDotStyle(1).
        dotPaint.setColor(0xFFFF3B30);
    }

    /**
     * @param style 1 shows the red dot, 0 hides it
     */
    public void setRedDotStyle(int style) {
        redDotStyle = style;
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitTopIcon(this, h);
    }

    /**
     * Scales the top drawable of view, h high, down to the room left above its text line.
     * ScaleCheckButton uses it too.
     */
    static void fitTopIcon(TextView view, int h) {
        Drawable[] drawables = view.getCompoundDrawables();
        Drawable top = drawables[1];
        if (top != null && top.getIntrinsicWidth() > 0 && top.getIntrinsicHeight() > 0) {
            // Example: h 120, padding 8 and 8, line height 40 and drawable padding 4 leave room
            // 60. A 96-high icon then gets scale 0.625 and bounds 60 high. Math.min caps scale at
            // 1, so a small icon is never enlarged. The scale is always taken from the intrinsic
            // size, so repeated size changes do not shrink the icon further.
            int room = h - view.getPaddingTop() - view.getPaddingBottom() - view.getLineHeight()
                    - view.getCompoundDrawablePadding();
            float scale = Math.min(1f, room / (float) top.getIntrinsicHeight());
            // When padding and text already fill the height, room and scale are zero or negative
            // and the icon keeps its old bounds.
            if (scale > 0) {
                top.setBounds(0, 0, (int) (top.getIntrinsicWidth() * scale), (int) (top.getIntrinsicHeight() * scale));
                // setCompoundDrawables keeps the bounds just set instead of the intrinsic ones.
                view.setCompoundDrawables(drawables[0], top, drawables[2], drawables[3]);
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (redDotStyle == 1) {
            float radius = 4 * getResources().getDisplayMetrics().density;
            Drawable top = getCompoundDrawables()[1];
            int iconWidth = top != null ? top.getBounds().width() : 0;
            // With an icon, the dot's centre sits on the icon's right edge, taking the icon as
            // centred horizontally; without one, it sits one radius inside the right padding.
            // Scroll offsets are added because the canvas is drawn in scrolled coordinates.
            float cx = iconWidth > 0 ? getScrollX() + getWidth() / 2f + iconWidth / 2f
                    : getScrollX() + getWidth() - getPaddingRight() - radius;
            // One radius down, so the dot's top touches the top padding.
            float cy = getScrollY() + getPaddingTop() + radius;
            canvas.drawCircle(cx, cy, radius, dotPaint);
        }
    }
}
