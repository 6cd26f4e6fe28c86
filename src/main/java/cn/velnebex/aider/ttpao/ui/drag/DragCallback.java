package cn.velnebex.aider.ttpao.ui.drag;

/**
 * Told by DragController when a drag it started has ended.
 */
public interface DragCallback {

    /**
     * Called once the finger is lifted (or the gesture is cancelled) after startDrag.
     */
    void onDragEnd();
}
