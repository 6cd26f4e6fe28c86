/*
 * Lets a DragController take the layer's touch events ahead of its children while it drags. The
 * controller is optional; without one the layer dispatches as a plain MyAbsoluteLayout.
 */
package cn.velnebex.aider.ttpao.ui.drag;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * An absolute layout whose children can be moved with the finger. While its DragController is
 * dragging a child, every touch event of the layer goes to the controller.
 */
public class DragLayer extends MyAbsoluteLayout {

    private DragController dragController;

    public DragLayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDragController(DragController controller) {
        dragController = controller;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The controller sees each event first, so it knows where a drag started by a child's
        // ACTION_DOWN began.
        if (dragController != null && dragController.onTouchEvent(ev)) {
            // A consumed event never reaches super, so children and their listeners get nothing
            // during a drag.
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }
}
