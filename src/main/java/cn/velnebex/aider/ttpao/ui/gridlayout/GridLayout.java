/*
 * Measures rows and columns from the children in order, skipping GONE ones so they take no cell.
 * onMeasure records each column's widest cell in columnWidths and sums the row heights; onLayout
 * reuses columnWidths from that pass to step x across a row and recomputes each row's height to
 * step y, so layout depends on the latest measure. Each child keeps its own measured size at its
 * cell's top-left corner plus margins.
 */
package cn.velnebex.aider.ttpao.ui.gridlayout;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import cn.velnebex.aider.ttpao.R;

/**
 * A grid with a fixed number of columns (the columnCount attribute). Children fill the rows from
 * left to right in the order they were added; each column is as wide as its widest cell and each
 * row as tall as its tallest cell, margins included.
 */
public class GridLayout extends ViewGroup {

    private int columnCount;
    // width of each column, from the last measure
    private int[] columnWidths;

    public GridLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.GridLayout);
        // One column when the attribute is not set.
        columnCount = a.getInt(R.styleable.GridLayout_columnCount, 1);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Allocated fresh on each measure, so columns can shrink when their children do.
        columnWidths = new int[columnCount];
        int totalHeight = 0;
        int rowHeight = 0;
        int cell = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            // Each child gets the whole parent spec, not a column share; column widths follow from
            // the children, not the other way round.
            measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            // cell counts visible children only, so with 3 columns the fifth visible child lands
            // in column 1 of the second row.
            int column = cell % columnCount;
            columnWidths[column] = Math.max(columnWidths[column], child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin);
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin);
            cell++;
            // A row's height is added once its last column is filled.
            if (column == columnCount - 1) {
                totalHeight += rowHeight;
                rowHeight = 0;
            }
        }
        // Adds a partly filled last row; after a full last row rowHeight is 0 here and adds
        // nothing.
        totalHeight += rowHeight;

        int totalWidth = 0;
        for (int w : columnWidths) {
            totalWidth += w;
        }
        totalWidth += getPaddingLeft() + getPaddingRight();
        totalHeight += getPaddingTop() + getPaddingBottom();

        // For example columns 100 and 150 wide with padding 10 on each side give a wanted width of
        // 270.
        setMeasuredDimension(resolveSize(Math.max(totalWidth, getSuggestedMinimumWidth()), widthMeasureSpec),
                resolveSize(Math.max(totalHeight, getSuggestedMinimumHeight()), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Row heights are taken again from the measured children.
        int x = getPaddingLeft();
        int y = getPaddingTop();
        int rowHeight = 0;
        int cell = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            int column = cell % columnCount;
            // A cell narrower than its column keeps its measured width at the column's left.
            int left = x + lp.leftMargin;
            int top = y + lp.topMargin;
            child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin);
            // The next column starts after this column's full width, whatever this child's width.
            x += columnWidths[column];
            cell++;
            if (column == columnCount - 1) {
                x = getPaddingLeft();
                // Rows stack by their tallest cell, the same heights onMeasure summed.
                y += rowHeight;
                rowHeight = 0;
            }
        }
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams();
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new LayoutParams(p);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }

    public static class LayoutParams extends ViewGroup.MarginLayoutParams {

        public LayoutParams() {
            super(WRAP_CONTENT, WRAP_CONTENT);
        }

        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }
    }
}
