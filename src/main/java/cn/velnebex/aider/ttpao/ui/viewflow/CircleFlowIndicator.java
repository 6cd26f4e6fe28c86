/*
 * Draws one faint dot per page and one solid dot whose x follows a fractional page position, so it
 * glides between dots while ViewFlow scrolls. ViewFlow pushes the page count through setCount,
 * which needs a new measure, and the position through setPosition, which only needs a redraw. The
 * size comes from the radius and spacing alone, both fixed in the constructor.
 */
package cn.velnebex.aider.ttpao.ui.viewflow;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A row of dots under a ViewFlow, one per page; the active dot follows the flow's scroll.
 */
public class CircleFlowIndicator extends View {

    private final Paint activePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint inactivePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float radius;
    private float spacing;

    private int count;
    // page index, with the fraction of the way to the next page
    private float position;

    public CircleFlowIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        activePaint.setColor(Color.WHITE);
        inactivePaint.setColor(0x44FFFFFF);
        // The radius is 4 dp in pixels, for example 12 px at density 3, and the gap between dots
        // is one diameter.
        radius = 4 * context.getResources().getDisplayMetrics().density;
        spacing = 2 * radius;
    }

    /**
     * Called by ViewFlow when its adapter or page count changes.
     */
    void setCount(int count) {
        this.count = count;
        requestLayout();
        invalidate();
    }

    /**
     * Called by ViewFlow while it scrolls and when it switches pages.
     */
    void setPosition(float position) {
        this.position = position;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width fits count diameters plus count − 1 gaps, and the +1 keeps the float-to-int
        // truncation from cutting off the last pixel. With count 3 and radius 12 this is 72 + 48 +
        // 1 = 121 px plus padding.
        int width = (int) (getPaddingLeft() + getPaddingRight() + count * 2 * radius + Math.max(0, count - 1) * spacing + 1);
        int height = (int) (getPaddingTop() + getPaddingBottom() + 2 * radius + 1);
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (count == 0) {
            return;
        }
        // The dots are centred in the view.
        float step = 2 * radius + spacing;
        float rowWidth = count * 2 * radius + (count - 1) * spacing;
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - rowWidth) / 2 + radius;
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        for (int i = 0; i < count; i++) {
            canvas.drawCircle(left + i * step, cy, radius, inactivePaint);
        }
        // The active dot is drawn last so it covers the faint one. A position of 1.5 puts it
        // halfway between the second and third dots.
        canvas.drawCircle(left + position * step, cy, radius, activePaint);
    }
}
