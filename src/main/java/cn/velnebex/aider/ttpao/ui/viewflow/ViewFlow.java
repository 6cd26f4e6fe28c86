/*
 * Shows one adapter item per screen-width page and lets the user swipe between pages. The children
 * form a sliding window of at most 2·SIDE_BUFFER + 1 views. currentBufferIndex is the current
 * page's place among the children and currentAdapterIndex is its place in the adapter, so child i
 * shows adapter position currentAdapterIndex − currentBufferIndex + i. Releasing a drag starts a
 * Scroller snap to the buffer index held in nextScreen. When the snap ends, switchToNextScreen
 * shifts the window with refill, realigns the scroll and notifies the indicator and listener.
 */
package cn.velnebex.aider.ttpao.ui.viewflow;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Scroller;

import java.util.LinkedList;

/**
 * Pages horizontally through the views of an adapter, one full-size page at a time. Only the
 * current page and up to SIDE_BUFFER pages on each side are kept as children; views that drop out
 * are handed back to the adapter as convertView.
 */
public class ViewFlow extends AdapterView<Adapter> {

    /**
     * This is the release speed, in pixels per second, above which a swipe moves one page no
     * matter how far it was dragged.
     */
    private static final int SNAP_VELOCITY = 1000;
    private static final int SIDE_BUFFER = 2;

    private final LinkedList<View> loadedViews = new LinkedList<View>();
    private final LinkedList<View> recycledViews = new LinkedList<View>();

    private Adapter adapter;
    private int currentAdapterIndex;
    private int currentBufferIndex;
    // buffer index the running snap animation ends on, -1 when none
    private int nextScreen = -1;

    private Scroller scroller;
    private VelocityTracker velocityTracker;
    private int touchSlop;
    private int maximumVelocity;
    private float lastMotionX;
    private boolean dragging;

    private OnViewSwitchListener viewSwitchListener;
    private CircleFlowIndicator indicator;

    /**
     * Any change in the adapter's data rebuilds the whole window around the current position, and
     * reset clamps that position if the count shrank.
     */
    private final DataSetObserver dataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            reset(currentAdapterIndex);
        }

        @Override
        public void onInvalidated() {
            reset(currentAdapterIndex);
        }
    };

    public ViewFlow(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new Scroller(context);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        maximumVelocity = configuration.getScaledMaximumFlingVelocity();
    }

    public void setOnViewSwitchListener(OnViewSwitchListener listener) {
        viewSwitchListener = listener;
    }

    public void setFlowIndicator(CircleFlowIndicator flowIndicator) {
        indicator = flowIndicator;
        updateIndicator();
    }

    @Override
    public Adapter getAdapter() {
        return adapter;
    }

    @Override
    public void setAdapter(Adapter adapter) {
        setAdapter(adapter, 0);
    }

    /**
     * Shows the adapter's views starting at initialPosition.
     */
    public void setAdapter(Adapter adapter, int initialPosition) {
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(dataSetObserver);
        }
        this.adapter = adapter;
        adapter.registerDataSetObserver(dataSetObserver);
        reset(initialPosition);
    }

    @Override
    public View getSelectedView() {
        return currentBufferIndex < loadedViews.size() ? loadedViews.get(currentBufferIndex) : null;
    }

    @Override
    public void setSelection(int position) {
        reset(position);
    }

    /**
     * Drops every page and loads the pages around position again.
     */
    private void reset(int position) {
        // A running snap is dropped without switching pages, because the window it targeted is
        // about to be thrown away.
        scroller.forceFinished(true);
        nextScreen = -1;
        recycledViews.addAll(loadedViews);
        loadedViews.clear();
        removeAllViewsInLayout();

        int count = adapter.getCount();
        // The position is clamped into 0..count−1. For an empty adapter, count−1 is −1, so the
        // result is 0 and nothing is loaded.
        currentAdapterIndex = Math.max(0, Math.min(position, count - 1));
        currentBufferIndex = 0;
        if (count > 0) {
            loadedViews.add(makeView(currentAdapterIndex, true));
            refill();
        }
        requestLayout();
        // The current page sits at x = currentBufferIndex · width. getWidth() is 0 before the
        // first layout, and in that case onLayout repeats this scroll.
        scrollTo(currentBufferIndex * getWidth(), 0);
        updateIndicator();
    }

    /**
     * Trims the loaded pages to SIDE_BUFFER on each side of the current one, and loads the missing
     * ones.
     */
    private void refill() {
        int count = adapter.getCount();
        // The steps run in this order: drop surplus pages on the left (each drop lowers the
        // current index by one), drop surplus on the right, then load missing pages on the left
        // and finally on the right. Example with SIDE_BUFFER 2, adapter pages 3..7 loaded and
        // buffer index 3 (adapter 6): one left drop gives 4..7 with index 2, then page 8 is
        // appended, giving 4..8.
        while (currentBufferIndex > SIDE_BUFFER) {
            recycle(loadedViews.removeFirst());
            currentBufferIndex--;
        }
        while (loadedViews.size() - 1 - currentBufferIndex > SIDE_BUFFER) {
            recycle(loadedViews.removeLast());
        }
        // This is the adapter position of the first loaded child. Loading on the left stops at
        // position 0, or once two pages precede the current one.
        int first = currentAdapterIndex - currentBufferIndex;
        while (first > 0 && currentBufferIndex < SIDE_BUFFER) {
            first--;
            loadedViews.addFirst(makeView(first, false));
            currentBufferIndex++;
        }
        int last = first + loadedViews.size() - 1;
        while (last < count - 1 && last - currentAdapterIndex < SIDE_BUFFER) {
            last++;
            loadedViews.addLast(makeView(last, true));
        }
    }

    private void recycle(View v) {
        removeViewInLayout(v);
        recycledViews.add(v);
    }

    /**
     * Any recycled view is offered as convertView, whatever position it showed before. Pages
     * without layout params get full size. An addToEnd of false inserts at child index 0, which
     * keeps the child order equal to the loadedViews order that onLayout relies on.
     */
    private View makeView(int position, boolean addToEnd) {
        View convertView = recycledViews.poll();
        View child = adapter.getView(position, convertView, this);
        ViewGroup.LayoutParams lp = child.getLayoutParams();
        if (lp == null) {
            lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        addViewInLayout(child, addToEnd ? -1 : 0, lp, true);
        return child;
    }

    private void updateIndicator() {
        if (indicator != null) {
            indicator.setCount(adapter.getCount());
            indicator.setPosition(currentAdapterIndex);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);

        // every page is exactly as large as the flow
        int childWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        int childHeightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(childWidthSpec, childHeightSpec);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int left = 0;
        // Pages sit side by side, with child i at x = i · width, so scrolling to i · width shows
        // child i.
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.layout(left, 0, left + width, child.getMeasuredHeight());
            left += width;
        }
        // During a drag or snap, the touch code or the Scroller owns the scroll offset, so only a
        // settled flow is realigned here.
        if (!dragging && scroller.isFinished()) {
            scrollTo(currentBufferIndex * width, 0);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastMotionX = ev.getX();
                // A touch that lands while a snap is running ends the snap at once and is claimed
                // as a drag immediately, without waiting for the touch slop.
                dragging = !scroller.isFinished();
                if (dragging) {
                    finishScroll();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && Math.abs(ev.getX() - lastMotionX) > touchSlop) {
                    dragging = true;
                    lastMotionX = ev.getX();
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
        if (getChildCount() == 0) {
            return false;
        }
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(ev);

        final float x = ev.getX();
        final int width = getWidth();
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                finishScroll();
                lastMotionX = x;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && Math.abs(x - lastMotionX) > touchSlop) {
                    dragging = true;
                    lastMotionX = x;
                }
                if (dragging) {
                    // The scroll moves by the finger's travel and is clamped to the loaded
                    // children, so it never shows past the first or last page.
                    int maxX = (getChildCount() - 1) * width;
                    int newX = Math.max(0, Math.min(maxX, getScrollX() + (int) (lastMotionX - x)));
                    lastMotionX = x;
                    scrollTo(newX, 0);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    velocityTracker.computeCurrentVelocity(1000, maximumVelocity);
                    float velocityX = velocityTracker.getXVelocity();
                    // A positive x velocity means the finger moved right, which reveals the page
                    // on the left. A slower release snaps to the nearest page: with width 1080 and
                    // scroll 1700, (1700 + 540) / 1080 = 2.
                    if (velocityX > SNAP_VELOCITY && currentBufferIndex > 0) {
                        snapToScreen(currentBufferIndex - 1);
                    } else if (velocityX < -SNAP_VELOCITY && currentBufferIndex < getChildCount() - 1) {
                        snapToScreen(currentBufferIndex + 1);
                    } else {
                        snapToScreen((getScrollX() + width / 2) / width);
                    }
                }
                endTouch();
                break;
            case MotionEvent.ACTION_CANCEL:
                // The Math.max(1, width) guard keeps a cancel that arrives before layout from
                // dividing by zero.
                snapToScreen((getScrollX() + width / 2) / Math.max(1, width));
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

    private void snapToScreen(int whichScreen) {
        // The target is clamped to the loaded children and kept in nextScreen for
        // switchToNextScreen. The duration is 2 ms per pixel, capped at 600 ms, so a 200 px snap
        // takes 400 ms.
        whichScreen = Math.max(0, Math.min(whichScreen, getChildCount() - 1));
        nextScreen = whichScreen;
        int delta = whichScreen * getWidth() - getScrollX();
        scroller.startScroll(getScrollX(), 0, delta, 0, Math.min(600, Math.abs(delta) * 2));
        invalidate();
    }

    /**
     * Ends a running snap at once, so a new touch starts from a settled page.
     */
    private void finishScroll() {
        if (!scroller.isFinished()) {
            scroller.abortAnimation();
            // Jumping to the final x leaves the flow on the target page, and switchToNextScreen
            // then makes that page current.
            scrollTo(scroller.getFinalX(), 0);
        }
        switchToNextScreen();
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), 0);
            postInvalidate();
        } else {
            // This runs on every draw. The page switch therefore happens on the first draw after
            // the Scroller finishes, and resetting nextScreen to −1 keeps it from running twice.
            switchToNextScreen();
        }
    }

    /**
     * Once a snap has ended, makes the page it went to (nextScreen) the current one, loads and
     * drops pages around it and tells the listener and indicator.
     */
    private void switchToNextScreen() {
        int bufferIndex = nextScreen;
        nextScreen = -1;
        if (bufferIndex == -1 || bufferIndex == currentBufferIndex) {
            return;
        }
        // The adapter index moves by the same number of pages as the buffer index; going from
        // buffer 2 to 3 advances one position.
        currentAdapterIndex += bufferIndex - currentBufferIndex;
        currentBufferIndex = bufferIndex;
        refill();
        requestLayout();
        // refill may have dropped pages on the left and lowered currentBufferIndex, so the scroll
        // is recomputed for the page's new index.
        scrollTo(currentBufferIndex * getWidth(), 0);

        if (indicator != null) {
            indicator.setPosition(currentAdapterIndex);
        }
        if (viewSwitchListener != null) {
            viewSwitchListener.onSwitched(currentAdapterIndex);
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        int width = getWidth();
        if (indicator != null && width > 0) {
            // This passes the fraction of a page the scroll lies past the current page. With width
            // 1080, buffer index 2, adapter index 5 and scroll 2700, the indicator gets 5 +
            // 540/1080 = 5.5.
            indicator.setPosition(currentAdapterIndex + (l - currentBufferIndex * width) / (float) width);
        }
    }

    /**
     * Told with the adapter position of the page that became current.
     */
    public interface OnViewSwitchListener {
        void onSwitched(int position);
    }
}
