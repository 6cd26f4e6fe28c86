/*
 * Tracks one drag at a time for a DragLayer. The layer feeds every touch to onTouchEvent, which
 * records the latest position even when idle; startDrag snapshots that position and the view's
 * layout x and y, and each later move sets the view to its start position plus the finger's
 * offset. An up or cancel clears the drag and calls the callback.
 */
package cn.velnebex.aider.ttpao.ui.drag;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

/**
 * Moves a child of a DragLayer with the finger. startDrag is called from the child's ACTION_DOWN;
 * the following moves shift the child's MyAbsoluteLayout.LayoutParams x and y, and lifting the
 * finger ends the drag and tells the DragCallback.
 */
public class DragController {

    public enum DragMode {
        MOVE
    }

    private DragCallback dragCallback;

    /**
     * True from startDrag until the up or cancel that ends it; while true, dragView is not null.
     */
    private boolean dragging;
    private View dragView;

    // last touch position in the drag layer, and the drag start position of finger and view
    private float lastX, lastY;
    private float startX, startY;
    private int startViewX, startViewY;

    public DragController(Context context) {
    }

    public void setDragCallback(DragCallback callback) {
        dragCallback = callback;
    }

    /**
     * The layer hands its touches to the controller itself (DragLayer.dispatchTouchEvent), so it is
     * not kept.
     */
    public void setDragLayer(DragLayer layer) {
    }

    public boolean isDragging() {
        return dragging;
    }

    /**
     * Starts moving v, a child of source, from the last touch-down position (MOVE is the only
     * mode).
     */
    public void startDrag(View v, DragLayer source, Object dragInfo, DragMode mode) {
        dragView = v;
        startX = lastX;
        startY = lastY;
        // v's layout params must be MyAbsoluteLayout.LayoutParams, or this cast throws.
        MyAbsoluteLayout.LayoutParams lp = (MyAbsoluteLayout.LayoutParams) v.getLayoutParams();
        startViewX = lp.x;
        startViewY = lp.y;
        dragging = true;
    }

    /**
     * Gets every touch event of the drag layer. Returns true while a drag consumes it.
     */
    boolean onTouchEvent(MotionEvent ev) {
        lastX = ev.getX();
        lastY = ev.getY();
        if (!dragging) {
            return false;
        }

        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                MyAbsoluteLayout.LayoutParams lp = (MyAbsoluteLayout.LayoutParams) dragView.getLayoutParams();
                // Offsets count from the start, not from the last move, so rounding never adds up:
                // view start x 100, down at 50 and finger at 80.6 give x 130.
                lp.x = startViewX + (int) (lastX - startX);
                lp.y = startViewY + (int) (lastY - startY);
                dragView.setLayoutParams(lp);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                endDrag();
                break;
            default:
                break;
        }
        // Every event of a drag, the ending up included, is consumed, so the children never see
        // it.
        return true;
    }

    private void endDrag() {
        dragging = false;
        // Both fields are cleared before the callback runs, so the callback already sees
        // isDragging false.
        dragView = null;
        if (dragCallback != null) {
            dragCallback.onDragEnd();
        }
    }
}
