/*
 * Lays out an adapter's items side by side from the left padding and scrolls the row by drag and
 * fling. Data changes only set a flag, and the next measure rebuilds all children, reusing each
 * old child as the convertView for the same position. Layout records contentWidth, which bounds
 * the scroll through getMaxScrollX for drags, flings, scrollToEnd and the clamp after layout. A
 * touch that never passes the slop counts as a tap and is matched against child bounds in content
 * coordinates.
 */
package cn.velnebex.aider.ttpao.ui.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

import java.util.ArrayList;

/**
 * A list laid out in one row that scrolls sideways. Every item of the adapter is a child (the lists
 * shown here are short); a tap on an item that does not take the click itself is reported to the
 * OnItemClickListener.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

    private ListAdapter adapter;
    /**
     * The data observer sets this flag and rebuildChildren clears it. Deferring the rebuild to
     * onMeasure means several changes in a row cost one rebuild.
     */
    private boolean dataChanged;
    // right edge of the last item plus the right padding
    private int contentWidth;

    private final Scroller scroller;
    private VelocityTracker velocityTracker;
    private final int touchSlop;
    private final int maximumVelocity;
    private float downX, lastX;
    private boolean dragging;

    private final DataSetObserver dataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            dataChanged = true;
            requestLayout();
            invalidate();
        }

        @Override
        public void onInvalidated() {
            onChanged();
        }
    };

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new Scroller(context);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        maximumVelocity = configuration.getScaledMaximumFlingVelocity();
    }

    @Override
    public ListAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        this.adapter = adapter;
        adapter.registerDataSetObserver(dataObserver);
        dataObserver.onChanged();
    }

    @Override
    public View getSelectedView() {
        return null;
    }

    @Override
    public void setSelection(int position) {
    }

    /**
     * Scrolls so that the last item is fully shown.
     */
    public void scrollToEnd() {
        scroller.forceFinished(true);
        // This uses contentWidth from the last layout, so a call made right after a data change,
        // before the next layout, works from the old width.
        scrollTo(getMaxScrollX(), 0);
    }

    private int getMaxScrollX() {
        // Content narrower than the view gives 0 and the row cannot scroll. For example, 1500 px
        // of content in a 1080 px view allows a scroll of 420.
        return Math.max(0, contentWidth - getWidth());
    }

    /**
     * Gets a view for every adapter position again, handing each position its old view.
     */
    private void rebuildChildren() {
        ArrayList<View> oldViews = new ArrayList<View>();
        for (int i = 0; i < getChildCount(); i++) {
            oldViews.add(getChildAt(i));
        }
        removeAllViewsInLayout();

        int count = adapter.getCount();
        for (int i = 0; i < count; i++) {
            // Old views are offered by position only, so the adapter must accept a convertView
            // built for any item. When the count grows, the new positions get null.
            View convertView = i < oldViews.size() ? oldViews.get(i) : null;
            View child = adapter.getView(i, convertView, this);
            ViewGroup.LayoutParams lp = child.getLayoutParams();
            if (lp == null) {
                // Items without params default to their own width and the full height.
                lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            }
            addViewInLayout(child, -1, lp, true);
        }
        dataChanged = false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (dataChanged) {
            rebuildChildren();
        }

        int paddingV = getPaddingTop() + getPaddingBottom();
        int totalWidth = getPaddingLeft() + getPaddingRight();
        int maxHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            ViewGroup.LayoutParams lp = child.getLayoutParams();
            // Items take any width; their height follows the list's own height.
            int childWidthSpec = getChildMeasureSpec(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), 0, lp.width);
            int childHeightSpec = getChildMeasureSpec(heightMeasureSpec, paddingV, lp.height);
            child.measure(childWidthSpec, childHeightSpec);
            totalWidth += child.getMeasuredWidth();
            maxHeight = Math.max(maxHeight, child.getMeasuredHeight());
        }

        // The wanted width is the whole row. resolveSize caps it by the parent's spec, and the
        // rest of the row is reached by scrolling.
        setMeasuredDimension(resolveSize(totalWidth, widthMeasureSpec), resolveSize(maxHeight + paddingV, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int x = getPaddingLeft();
        int top = getPaddingTop();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.layout(x, top, x + child.getMeasuredWidth(), top + child.getMeasuredHeight());
            x += child.getMeasuredWidth();
        }
        contentWidth = x + getPaddingRight();
        // If the content shrank, the scroll is pulled back so the last item ends at the right edge
        // instead of leaving blank space.
        if (getScrollX() > getMaxScrollX()) {
            scrollTo(getMaxScrollX(), 0);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                lastX = downX;
                dragging = false;
                scroller.forceFinished(true);
                break;
            case MotionEvent.ACTION_MOVE:
                // The slop is measured from the down point, not from the last position.
                if (!dragging && Math.abs(ev.getX() - downX) > touchSlop) {
                    dragging = true;
                    lastX = ev.getX();
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
            default:
                dragging = false;
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(ev);

        final float x = ev.getX();
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = x;
                lastX = x;
                scroller.forceFinished(true);
                break;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && Math.abs(x - downX) > touchSlop) {
                    dragging = true;
                }
                if (dragging) {
                    // lastX is updated on every move, even before the slop is passed. The first
                    // dragged step therefore moves only by the travel since the previous event,
                    // not since touch down.
                    int newX = Math.max(0, Math.min(getMaxScrollX(), getScrollX() + (int) (lastX - x)));
                    scrollTo(newX, 0);
                }
                lastX = x;
                break;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    velocityTracker.computeCurrentVelocity(1000, maximumVelocity);
                    // The velocity is negated because moving the finger right scrolls the content
                    // toward smaller x. The fling is bounded to 0..getMaxScrollX.
                    scroller.fling(getScrollX(), 0, -(int) velocityTracker.getXVelocity(), 0, 0, getMaxScrollX(), 0, 0);
                    invalidate();
                } else {
                    // Adding the scroll to the touch x gives the content x, which matches the
                    // child bounds set in onLayout.
                    performClickAt(x + getScrollX(), ev.getY());
                }
                endTouch();
                break;
            case MotionEvent.ACTION_CANCEL:
                endTouch();
                break;
            default:
                break;
        }
        return true;
    }

    private void endTouch() {
        dragging = false;
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }

    /**
     * Reports a tap at the given content coordinates as a click of the item under it.
     */
    private void performClickAt(float x, float y) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (x >= child.getLeft() && x < child.getRight() && y >= child.getTop() && y < child.getBottom()) {
                // The child index equals the adapter position, because rebuildChildren adds one
                // child per position in order.
                performItemClick(child, i, adapter.getItemId(i));
                return;
            }
        }
    }

    @Override
    public void computeScroll() {
        // This advances a fling one frame per draw until the Scroller finishes.
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), 0);
            postInvalidate();
        }
    }
}
