/*
 * Grows and shrinks a header row with the finger and runs a three-state refresh machine on top of
 * ListView's own touch handling. onTouchEvent turns vertical finger movement at the top of the
 * list into header height, and setState keeps the arrow, spinner and hint in step with NORMAL,
 * READY or REFRESHING. Releasing either starts a refresh through the listener or animates the
 * header with the Scroller, which computeScroll applies frame by frame. pullRefreshing, not state,
 * says whether a refresh runs, and only stopRefresh or setPullRefreshEnable(enable, reset) ends
 * it.
 */
package cn.velnebex.aider.ttpao.ui.morelist;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Scroller;
import android.widget.TextView;

import cn.velnebex.aider.ttpao.R;

/**
 * A ListView with a pull-to-refresh header. Pulling down at the top of the list opens the header;
 * letting go once it is fully open starts a refresh, which stays open until stopRefresh.
 */
public class XListView extends ListView {

    /**
     * NORMAL while pulled up to full height, READY once pulled past it, REFRESHING until the
     * refresh is stopped.
     */
    private static final int STATE_NORMAL = 0;
    private static final int STATE_READY = 1;
    private static final int STATE_REFRESHING = 2;

    // the finger travels this much further than the header opens
    private static final float OFFSET_RATIO = 1.8f;
    /**
     * Length in milliseconds of the header's close or settle animation.
     */
    private static final int SCROLL_DURATION = 400;

    private LinearLayout headerView;
    private ImageView arrowView;
    private ProgressBar progressBar;
    private TextView hintView;
    /**
     * Full header height in pixels (60dp); pulling past it arms a refresh.
     */
    private int headerHeight;
    private int state = STATE_NORMAL;

    private Scroller scroller;
    /**
     * -1 means no gesture is tracked; the next event takes its own position as the start.
     */
    private float lastY = -1;

    /**
     * True from a release that starts a refresh, or from startRefresh, until stopRefresh or the
     * reset overload; while true, pulling leaves the state alone and the header settles open.
     */
    private boolean pullRefreshing = false;
    private XListViewListener listViewListener;

    public XListView(Context context) {
        super(context);
        initWithContext(context);
    }

    public XListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initWithContext(context);
    }

    private void initWithContext(Context context) {
        scroller = new Scroller(context);
        float density = context.getResources().getDisplayMetrics().density;
        headerHeight = (int) (60 * density);

        // The header row holds a container whose height is the opened part (a list row of height
        // 0 would be measured unbounded); its content keeps the full height at the container's bottom.
        LinearLayout headerRow = new LinearLayout(context);
        headerRow.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                AbsListView.LayoutParams.WRAP_CONTENT));
        headerView = new LinearLayout(context);
        headerView.setGravity(Gravity.BOTTOM);
        // Height 0 keeps the header closed until a pull opens it.
        headerRow.addView(headerView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0));

        RelativeLayout headerContent = new RelativeLayout(context);
        headerView.addView(headerContent, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, headerHeight));

        hintView = new TextView(context);
        hintView.setId(R.id.xlistview_header_hint_textview);
        hintView.setText(R.string.xlistview_header_hint_normal);
        RelativeLayout.LayoutParams hintParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        hintParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        headerContent.addView(hintView, hintParams);

        int iconSize = (int) (30 * density);
        arrowView = new ImageView(context);
        arrowView.setImageResource(R.drawable.xlistview_arrow);
        RelativeLayout.LayoutParams arrowParams = new RelativeLayout.LayoutParams(iconSize, iconSize);
        // The arrow sits left of the centered hint, so the hint needs its id before this rule.
        arrowParams.addRule(RelativeLayout.LEFT_OF, R.id.xlistview_header_hint_textview);
        arrowParams.addRule(RelativeLayout.CENTER_VERTICAL);
        arrowParams.rightMargin = (int) (10 * density);
        headerContent.addView(arrowView, arrowParams);

        progressBar = new ProgressBar(context);
        progressBar.setVisibility(View.INVISIBLE);
        // Copies the arrow's size, rules and margin, so the spinner takes the arrow's place.
        headerContent.addView(progressBar, new RelativeLayout.LayoutParams(arrowParams));

        // Not selectable, so a tap on the header gives no item click.
        addHeaderView(headerRow, null, false);
    }

    /**
     * Pull-to-refresh is always on, and every caller turns it on: nothing to do.
     */
    public void setPullRefreshEnable(boolean enable) {
    }

    /**
     * Called with (true, true) for a list that is about to load other content: a refresh still
     * showing is dropped and the header closed at once.
     */
    public void setPullRefreshEnable(boolean enable, boolean reset) {
        pullRefreshing = false;
        // Stops a running animation, or computeScroll would reopen the header on its next frame
        // after it is zeroed.
        scroller.forceFinished(true);
        setState(STATE_NORMAL);
        setVisibleHeight(0);
    }

    /**
     * This list has no load-more footer: nothing to do.
     */
    public void setPullLoadEnable(boolean enable) {
    }

    public void setXListViewListener(XListViewListener listener) {
        listViewListener = listener;
    }

    /**
     * Opens the header in the refreshing state without calling the listener, for a refresh the
     * caller starts itself.
     */
    public void startRefresh() {
        pullRefreshing = true;
        setState(STATE_REFRESHING);
        // A running close animation would otherwise overwrite the full height on its next frame.
        scroller.forceFinished(true);
        setVisibleHeight(headerHeight);
        setSelection(0);
    }

    /**
     * Ends a refresh and closes the header.
     */
    public void stopRefresh() {
        // Without a running refresh it does nothing, so a stray call cannot close a header the
        // user is pulling.
        if (pullRefreshing) {
            pullRefreshing = false;
            setState(STATE_NORMAL);
            resetHeaderHeight();
        }
    }

    protected final boolean isHeaderVisible() {
        return getVisibleHeight() > 0;
    }

    private int getVisibleHeight() {
        return headerView.getLayoutParams().height;
    }

    private void setVisibleHeight(int height) {
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) headerView.getLayoutParams();
        // Negative heights from pushing back up clamp to 0.
        lp.height = Math.max(0, height);
        headerView.setLayoutParams(lp);
    }

    private void setState(int newState) {
        // The views start in the NORMAL look, so a repeat of the current state needs no update.
        if (newState == state) {
            return;
        }
        if (newState == STATE_REFRESHING) {
            arrowView.setVisibility(View.INVISIBLE);
            progressBar.setVisibility(View.VISIBLE);
            hintView.setText(R.string.xlistview_header_hint_loading);
        } else {
            arrowView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.INVISIBLE);
            // The arrow points down while pulling and up once letting go would refresh.
            arrowView.setRotation(newState == STATE_READY ? 180 : 0);
            hintView.setText(newState == STATE_READY ? R.string.xlistview_header_hint_ready : R.string.xlistview_header_hint_normal);
        }
        state = newState;
    }

    private void updateHeaderHeight(float delta) {
        // delta is negative when pushing back up; the cast truncates toward zero, so a move under
        // one pixel changes nothing.
        setVisibleHeight((int) delta + getVisibleHeight());
        if (!pullRefreshing) {
            // For example with a full height of 180 (60dp at density 3), height 181 is READY and
            // exactly 180 is NORMAL.
            setState(getVisibleHeight() > headerHeight ? STATE_READY : STATE_NORMAL);
        }
        // keeps the list at its top while the header grows
        setSelection(0);
    }

    /**
     * Animates the header closed, or back to its full height while a refresh is running.
     */
    private void resetHeaderHeight() {
        int height = getVisibleHeight();
        if (height == 0) {
            return;
        }
        // A running refresh at or below full height is left where it is rather than pulled open to
        // full height.
        if (pullRefreshing && height <= headerHeight) {
            return;
        }
        int finalHeight = pullRefreshing ? headerHeight : 0;
        // The scroller's y runs from the current height to the final one: height 250 with a
        // refresh running and full height 180 moves by -70 over 400 ms.
        scroller.startScroll(0, height, 0, finalHeight - height, SCROLL_DURATION);
        // The redraw leads to computeScroll, which applies each animation step.
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (lastY == -1) {
            lastY = ev.getRawY();
        }

        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastY = ev.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                final float deltaY = ev.getRawY() - lastY;
                lastY = ev.getRawY();
                // The header moves only while the first row is on screen and it is either already
                // open or being pulled down; pushing up with the header closed just scrolls the
                // list.
                if (getFirstVisiblePosition() == 0
                        && (getVisibleHeight() > 0 || deltaY > 0)) {
                    // For example a 90 px finger move opens the header by 50 px.
                    updateHeaderHeight(deltaY / OFFSET_RATIO);
                }
                break;
            default:
                // Any other action, up and cancel included, ends the tracked gesture.
                lastY = -1;
                if (getFirstVisiblePosition() == 0) {
                    // Only a release past full height starts a refresh, and only once until the
                    // refresh is stopped.
                    if (!pullRefreshing && getVisibleHeight() > headerHeight) {
                        pullRefreshing = true;
                        setState(STATE_REFRESHING);
                        if (listViewListener != null) {
                            listViewListener.onRefresh();
                        }
                    }
                    resetHeaderHeight();
                }
                break;
        }
        // ListView still gets every event, so the list scrolls under the same gesture.
        return super.onTouchEvent(ev);
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            // The height follows the animation's current y; postInvalidate asks for the next frame
            // until the scroller finishes.
            setVisibleHeight(scroller.getCurrY());
            postInvalidate();
        }
        super.computeScroll();
    }

    /**
     * Told when the user pulls the header open far enough and lets go.
     */
    public interface XListViewListener {
        void onRefresh();
    }
}
