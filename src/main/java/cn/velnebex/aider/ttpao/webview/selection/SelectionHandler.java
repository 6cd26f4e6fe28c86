package cn.velnebex.aider.ttpao.webview.selection;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import cn.velnebex.aider.ttpao.R;
import cn.velnebex.aider.ttpao.util.DeviceInfo;
import cn.velnebex.aider.ttpao.util.TaskRunner;
import cn.velnebex.aider.ttpao.ui.drag.DragCallback;
import cn.velnebex.aider.ttpao.ui.drag.DragController;
import cn.velnebex.aider.ttpao.ui.drag.DragLayer;
import cn.velnebex.aider.ttpao.ui.drag.MyAbsoluteLayout;
import cn.velnebex.aider.ttpao.webview.BaseWebView;
import cn.velnebex.aider.ttpao.webview.bridge.JsCallback;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class uses a Drag Layer to make it possible to drag the handles around the web page by overlaying them on top of the web view.
 * When a selection change message is received from the web page with a valid selection, this class will show the selection handles and
 * the button at the selection bounds. When the selection handles are moved by the user, this class will send messages back to the
 * web page to update the selection. When the button is clicked, the selected text is copied to the clipboard.
 */
@SuppressLint({"DefaultLocale"})
public final class SelectionHandler implements View.OnLongClickListener, View.OnTouchListener, DragCallback {

    private Context context;
    private BaseWebView webView;

    // drag layer
    private DragLayer dragLayer;
    private DragController dragController;
    private Button pasteButton;
    private ImageView startHandle;
    private ImageView endHandle;

    // bounds of current selection
    private Rect selectionRect = null;
    // Reused across calls. After showSelection, selectionRect points at this object, so the next
    // call overwrites it in place.
    private final Rect tempRect = new Rect();
    // In pixels, converted from dp by setMinWidth.
    private int minWidth = 0;

    // which selection handle is being dragged
    private enum HandleType {
        START, END, UNKNOWN
    }

    // Set when a handle is touched and reset to UNKNOWN on hide. It decides which callback
    // onDragEnd resolves.
    private HandleType activeHandle = HandleType.UNKNOWN;

    // text of the current selection, copied when the button is clicked
    private String text;

    // whether the finger moved too far during the current touch to count as a tap
    private boolean moved = false;

    // total touch motion of user finger
    private float accumDy = 0;
    private float accumDx = 0;
    private float lastY = 0;
    private float lastX = 0;

    // if the user long presses at a text location
    private boolean longPressed;

    // current display density of screen
    private float scale = 1.0f;

    // these run the callbacks when the selection handles are shown, hidden, or moved
    private Runnable showPopupTask = new Runnable() {
        public final void run() {
            // If the selection was hidden before this task ran, selectionRect is null and nothing
            // is attached.
            if (selectionRect != null) {
                webView.addView(dragLayer);

                // constrain drag layer height to the size of the web document
                ViewGroup.LayoutParams params = dragLayer.getLayoutParams();
                // The layer covers the whole document, not just the visible part. For example, a
                // content height of 2000 at densityDpi 320 gives 4000 px.
                params.height = (int) Math.ceil(SelectionHandler.dpToPx(webView.getContentHeight(), context));
                // As wide as the web view, or wider if minWidth is larger.
                params.width = Math.max(webView.getWidth(), SelectionHandler.this.minWidth);
                dragLayer.setLayoutParams(params);

                if (callback != null) {
                }
            }
        }
    };

    /**
     * Removes the selection handles and the button and notifies the web page
     */
    private Runnable hidePopupTask = new Runnable() {
        public final void run() {
            webView.removeView(dragLayer);
            selectionRect = null;
            activeHandle = HandleType.UNKNOWN;
            // hideCallback is called without a null check, so it must be non-null.
            hideCallback.resolve();
            if (callback != null) {
            }
        }
    };

    /**
     * Updates the location of the paste button and the handle images
     */
    private Runnable updateHandlesTask = new Runnable() {

        public final void run() {
            // A hide that ran after this task was queued leaves nothing to place.
            if (selectionRect == null) {
                return;
            }
            // update start handle location
            MyAbsoluteLayout.LayoutParams handleParams = (MyAbsoluteLayout.LayoutParams) startHandle.getLayoutParams();
            int handleWidth = startHandle.getDrawable().getIntrinsicWidth();
            // Three quarters of the handle sits left of the selection's left edge. For example,
            // width 40 and left 100 give x = 70. The clamp allows at most that 30 px beyond the
            // left edge, and y is never negative.
            handleParams.x = (int) (selectionRect.left - handleWidth * 0.75f);
            handleParams.y = selectionRect.top;
            // keep the handle from moving too far out of the webview area
            handleParams.x = handleParams.x >= -(int) (handleWidth * 0.75f) ? handleParams.x : -(int) (handleWidth * 0.75f);
            handleParams.y = handleParams.y >= 0 ? handleParams.y : 0;

            startHandle.setLayoutParams(handleParams);

            // update end handle location
            MyAbsoluteLayout.LayoutParams endParams = (MyAbsoluteLayout.LayoutParams) endHandle.getLayoutParams();
            int endHandleWidth = endHandle.getDrawable().getIntrinsicWidth();
            // One quarter of the handle sits left of the selection's right edge. For example,
            // width 40 and right 300 give x = 290.
            endParams.x = (int) (selectionRect.right - endHandleWidth * 0.25f);
            endParams.y = selectionRect.bottom;
            // keep the handle from moving too far out of the webview area
            endParams.x = endParams.x >= -(int) (endHandleWidth * 0.75f) ? endParams.x : -(int) (endHandleWidth * 0.75f);
            endParams.y = endParams.y >= 0 ? endParams.y : 0;

            endHandle.setLayoutParams(endParams);

            // update paste button location
            MyAbsoluteLayout.LayoutParams pasteParams = (MyAbsoluteLayout.LayoutParams) pasteButton.getLayoutParams();
            // True when the midpoint of the two handle tops is at or below the vertical centre of
            // the visible area. The button then goes 110 px above the start handle; otherwise it
            // goes 80 px below the end handle.
            boolean selectionInLowerHalf = handleParams.y + endParams.y - webView.getHeight() - webView.getScrollY() * 2 >= 0;
            if (selectionInLowerHalf) {
                pasteParams.x = clampPasteX(handleParams.x);
                pasteParams.y = handleParams.y - 110;
            } else {
                pasteParams.x = clampPasteX(endParams.x);
                pasteParams.y = endParams.y + 80;
            }

            pasteButton.setLayoutParams(pasteParams);
        }
    };

    // longPressCallback and hideCallback are called without null checks. The other three callbacks
    // are optional.
    private JsCallback longPressCallback;
    private JsCallback startDragCallback;
    private JsCallback endDragCallback;
    private JsCallback actionCallback;
    private JsCallback hideCallback;
    private SelectionCallback callback;

    // Replaces any long-click and touch listeners already set on the web view.
    public SelectionHandler(BaseWebView webView, JsCallback longPressCallback, JsCallback startDragCallback, JsCallback endDragCallback, JsCallback actionCallback, JsCallback hideCallback) {
        context = webView.getContext();
        this.webView = webView;

        this.longPressCallback = longPressCallback;
        this.startDragCallback = startDragCallback;
        this.endDragCallback = endDragCallback;
        this.actionCallback = actionCallback;
        this.hideCallback = hideCallback;

        moved = false;
        scale = context.getResources().getDisplayMetrics().density;

        webView.setOnLongClickListener(this);
        webView.setOnTouchListener(this);

        // Inflated for the web view's layout params but not attached. showPopupTask attaches it,
        // so a non-null parent means the selection is showing.
        dragLayer = (DragLayer) LayoutInflater.from(context).inflate(R.layout.selection_drag_layer, webView, false);
        dragController = new DragController(context);
        dragController.setDragCallback(this);
        dragController.setDragLayer(dragLayer);
        dragLayer.setDragController(dragController);
        pasteButton = (Button) dragLayer.findViewById(R.id.pasteBtn);

        // init start handle image
        startHandle = (ImageView) dragLayer.findViewById(R.id.startHandle);
        // The tags tell the shared touch listener which handle was pressed.
        startHandle.setTag(HandleType.START);

        // init end handle image
        endHandle = (ImageView) dragLayer.findViewById(R.id.endHandle);
        endHandle.setTag(HandleType.END);

        View.OnTouchListener handleTouchListener = new View.OnTouchListener(){
            @Override
            public final boolean onTouch(View v, MotionEvent event) {
                new StringBuilder("hand on touch:").append(event.getAction());
                // Only ACTION_DOWN starts a drag. After that, the drag controller handles the rest
                // of the gesture.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    dragController.startDrag(v, dragLayer, v, DragController.DragMode.MOVE);
                    activeHandle = (HandleType) v.getTag();
                    return true;
                }

                return false;
            }

        };

        startHandle.setOnTouchListener(handleTouchListener);
        endHandle.setOnTouchListener(handleTouchListener);

        // init paste button
        pasteButton.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View v) {
                // Hiding is posted to the UI thread. text still holds the value from the last
                // showSelection, so the copy below is unaffected.
                hideSelection();

                // copy the selected text to the clipboard and notify user
                if (DeviceInfo.getApiLevel() >= Build.VERSION_CODES.HONEYCOMB) {
                    ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                    clipboard.setPrimaryClip(ClipData.newPlainText("label", text));
                } else {
                    android.text.ClipboardManager clipboard = (android.text.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                    clipboard.setText(text);
                }
                Toast.makeText(context, context.getText(R.string.control_clipboard_success), Toast.LENGTH_SHORT).show();
            }
        });

    }

    // Clamps x to the range [btnWidth, webWidth - btnWidth]. For example, a 100 px button in a 720
    // px view gives 100..620. If the view is narrower than twice the button, the result can be
    // below btnWidth.
    private int clampPasteX(int x) {
        int btnWidth = pasteButton.getWidth();
        int webWidth = webView.getWidth();

        if (x < btnWidth) {
            x = btnWidth;
        } else if (x > webWidth - btnWidth) {
            x = webWidth - btnWidth;
        }

        return x;
    }

    // utils
    private static float dpToPx(float dp, Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        // px = dp * densityDpi / 160. For example, 10 dp at 480 dpi gives 30 px.
        return dp * (metrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT);
    }

    private static float pxToDp(float px, Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        return px / (metrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT);
    }

    // overriding methods for dragging selection handles
    @Override
    public final void onDragEnd() {
        TaskRunner.runOnUiThread(new Runnable() {
            public final void run() {

                MyAbsoluteLayout.LayoutParams startParams = (MyAbsoluteLayout.LayoutParams) startHandle.getLayoutParams();
                MyAbsoluteLayout.LayoutParams endParams = (MyAbsoluteLayout.LayoutParams) endHandle.getLayoutParams();

                // cps is scale converted to dp. When scale equals the display density it is 1, so
                // page coordinates are px / density. For example, 300 px at density 2.0 gives 150.
                float cps = SelectionHandler.pxToDp(scale, context);

                // Reverses the handle offsets from updateHandlesTask to get back to the selection
                // edges, removes the scroll to get viewport-relative values, and shifts up by 2
                // px.
                float startLeft = startParams.x - webView.getScrollX() + startHandle.getWidth() * 0.75f;
                float startTop = startParams.y - webView.getScrollY() - 2;
                float endLeft = endParams.x - webView.getScrollX() + endHandle.getWidth() * 0.25f;
                float endTop = endParams.y - webView.getScrollY() - 2;

                float startX = SelectionHandler.pxToDp(startLeft, context) / cps;
                float startY = SelectionHandler.pxToDp(startTop, context) / cps;
                float endX = SelectionHandler.pxToDp(endLeft, context) / cps;
                float endY = SelectionHandler.pxToDp(endTop, context) / cps;

                // Only strictly positive coordinates are sent. With no active handle, or a drop at
                // or past the left or top edge, actionCallback is resolved instead.
                if (activeHandle == HandleType.START && startX > 0 && startY > 0 && startDragCallback != null) {
                    startDragCallback.resolve(startX, startY);
                } else if (activeHandle == HandleType.END && endX > 0 && endY > 0 && endDragCallback != null) {
                    endDragCallback.resolve(endX, endY);
                } else if (actionCallback != null) {
                    actionCallback.resolve();
                }
            }
        });
    }

    /**
     * Sets the current display scale.
     *
     * @param density the display density
     */
    public final void setScale(float density) {
        scale = density;
    }

    /**
     * Shows the selection handles and paste button at the new selection post message from the web page.
     */
    public final void showSelection(String clipboardText, String rectText, boolean shouldShowPasteButton) {
        // rectText must be JSON with integer left, top, right and bottom in page units. On a parse
        // error the stack trace is printed and nothing is shown, but text has already been
        // replaced.
        Context context = this.context;
        Rect temp = this.tempRect;
        text = clipboardText;

        try {
            JSONObject rect = new JSONObject(rectText);
            float cps = SelectionHandler.pxToDp(scale, context);
            // The inverse of onDragEnd. For example, left 150 at densityDpi 320 with scale 2.0
            // gives cps 1 and 300 px.
            temp.left = (int) (SelectionHandler.dpToPx(rect.getInt("left"), context) * cps);
            temp.top = (int) (SelectionHandler.dpToPx(rect.getInt("top"), context) * cps);
            temp.right = (int) (SelectionHandler.dpToPx(rect.getInt("right"), context) * cps);
            temp.bottom = (int) (SelectionHandler.dpToPx(rect.getInt("bottom"), context) * cps);
            this.selectionRect = temp;

            boolean isPopupShown = (this.dragLayer.getParent() != null);

            // update the paste button and selection handle icon locations
            if (!isPopupShown) {
                // The layer is attached only once, but the handles are repositioned on every call.
                // The show task is queued before the update task.
                TaskRunner.runOnUiThread(showPopupTask);
            }

            TaskRunner.runOnUiThread(updateHandlesTask);

            if (callback != null && shouldShowPasteButton) {
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Hides the selection handles and paste button.
     */
    public final void hideSelection() {
        TaskRunner.runOnUiThread(hidePopupTask);
    }

    /**
     * Sets the new minimum width of the drag layer.
     *
     * @param width the minimum width of the drag layer in dp.
     */
    public final void setMinWidth(float width) {
        // Takes dp and stores pixels.
        this.minWidth = (int) SelectionHandler.dpToPx(width, context);
    }

    /**
     * @return true if the user is currently dragging a selection handle to move the current selection.
     */
    public final boolean isDragging() {
        return dragController.isDragging();
    }

    /**
     * Called when the user long presses on a text location
     */
    @Override
    public final boolean onLongClick(View v) {
        // A long press while a selection is showing does nothing but is still consumed. lastX and
        // lastY are already in page units.
        boolean isPopupShown = (dragLayer.getParent() != null);
        if (!isPopupShown) {
            // send message to webview to get the correct selection bounds for the tapped word
            longPressCallback.resolve(lastX, lastY);
            longPressed = true;
        }
        // we will handle long click callback here, not the web view
        return true;
    }

    /**
     * Tracks the user's finger on the web view
     */
    @Override
    public final boolean onTouch(View v, MotionEvent e) {
        boolean ret = false;
        Context context = this.context;
        // Converted to page units the same way as in onDragEnd. e.getX and e.getY are relative to
        // the web view, so no scroll is subtracted.
        final float x = SelectionHandler.pxToDp(e.getX(), context) / SelectionHandler.pxToDp(scale, context);
        final float y = SelectionHandler.pxToDp(e.getY(), context) / SelectionHandler.pxToDp(scale, context);

        switch (e.getAction()) {
            case MotionEvent.ACTION_DOWN:
                this.lastX = x;
                this.lastY = y;
                // A new gesture clears longPressed and the motion counters.
                longPressed = false;
                this.accumDx = 0;
                this.accumDy = 0;
                this.moved = false;
                break;
            case MotionEvent.ACTION_MOVE:
                this.accumDx += x - this.lastX;
                this.accumDy += y - this.lastY;
                this.lastX = x;
                this.lastY = y;

                // More than 10 page units on either axis means the gesture is not a tap.
                if (Math.abs(this.accumDx) > 10 || Math.abs(this.accumDy) > 10) {
                    // the finger moved too far for a tap
                    this.moved = true;
                }
                break;
            case MotionEvent.ACTION_UP:
                boolean isPopupShown = dragLayer.getParent() != null;
                // A tap with no movement and no long press hides a showing selection. On API 19
                // and later, this returns false before the counters below are reset; the next
                // ACTION_DOWN resets them.
                if (isPopupShown && !this.moved && !this.longPressed) {
                    // a tap on the web view hides the current selection
                    TaskRunner.runOnUiThread(hidePopupTask);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        break;
                    }
                }
                this.accumDx = 0;
                this.accumDy = 0;
                this.moved = false;
                // Returning true consumes the up event that follows a long press, so the web view
                // does not receive it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && longPressed) {
                    ret = true;
                }
                break;
            default:
                // Cancel and other actions return false without resetting the counters.
                return false;
        }

        return ret;
    }

    public interface SelectionCallback {
    }

}
