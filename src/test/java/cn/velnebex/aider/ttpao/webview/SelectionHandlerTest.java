/*
 * Tests the long press text selection of a page's web view. enableLongPressSelection registers
 * five functions, numbered 1 to 5 here. A long press sends the touch point to function 1. When the
 * page reports its selection, a drag layer shows start and end handles around the reported
 * rectangle. A handle drag reports the new place through function 2, and a drag past the left edge
 * calls function 4. Copying or a tap hides the layer and calls function 5. Every callback is read
 * back as the last loaded javascript: URL.
 */
package cn.velnebex.aider.ttpao.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import apistub.ApiStub;
import cn.velnebex.aider.ttpao.AppHost;
import cn.velnebex.aider.ttpao.R;
import cn.velnebex.aider.ttpao.ui.drag.DragLayer;
import cn.velnebex.aider.ttpao.ui.drag.MyAbsoluteLayout;
import cn.velnebex.aider.ttpao.webview.JsBridgeTest.Fn;

/**
 * J43: a long press asks the page for a selection, whose handles can be dragged and whose text can
 * be copied.
 */
@RunWith(RobolectricTestRunner.class)
public class SelectionHandlerTest {
    /**
     * The selection's bounds as the page reports them, in px: 50 to 150 across, 60 to 80 down.
     */
    private static final String RECT = "{\"left\":50,\"top\":60,\"right\":150,\"bottom\":80}";

    @BeforeClass
    public static void server() {
        ApiStub.start();
    }

    @Before
    public void start() throws Exception {
        AppHost.started();
    }

    @After
    public void end() throws Exception {
        AppHost.endProcess();
    }

    @Test
    public void aLongPressShowsTheHandlesAndADragReportsTheirNewPlace() throws Exception {
        BaseWebView web = JsBridgeTest.webOf(JsBridgeTest.guideList());
        JsBridgeTest.call(web, "enableLongPressSelection", new Fn(1), new Fn(2), new Fn(3), new Fn(4), new Fn(5));
        // The down position is the point reported on the long press, because the listener itself
        // is called without coordinates.
        web.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 100, 120));
        shadowOf(web).getOnLongClickListener().onLongClick(web); // the engine's long press
        assertEquals("javascript:HostApp.callback(1, 1 ,100.0,120.0);", JsBridgeTest.lastLoaded(web));
        web.dispatchTouchEvent(event(MotionEvent.ACTION_UP, 100, 120));

        DragLayer layer = show(web);
        View start = layer.findViewById(R.id.startHandle);
        View end = layer.findViewById(R.id.endHandle);
        assertEquals(50 - 18, start.getLeft()); // three quarters of the 24 px handle left of the text
        assertEquals(60, start.getTop());
        // The end handle sits a quarter of its 24 px, 6 px, left of the text's right edge, with
        // its top at the rect's bottom, 80.
        assertEquals(150 - 6, end.getLeft());
        assertEquals(80, end.getTop());

        drag(layer, start, 40, 20);
        MyAbsoluteLayout.LayoutParams moved = (MyAbsoluteLayout.LayoutParams) start.getLayoutParams();
        // The handle moved by the full drag: 32 + 40 = 72 and 60 + 20 = 80.
        assertEquals(72, moved.x);
        assertEquals(80, moved.y);
        // the selection's new start in page units: back from the handle to the text, 2 px up
        assertEquals("javascript:HostApp.callback(2, 1 ,90.0,78.0);", JsBridgeTest.lastLoaded(web));
        drag(layer, end, -300, 0); // past the left edge
        // Past the left edge, function 4 is called with no coordinates.
        assertEquals("javascript:HostApp.callback(4, 1 );", JsBridgeTest.lastLoaded(web));

        // The copy click starts the hide, and the page's next report arrives before it has run; it
        // must not bring the layer back.
        layer.findViewById(R.id.pasteBtn).performClick();
        JsBridgeTest.call(web, "selectionChanged", "other text", RECT, true); // before the hide has run
        assertEquals("javascript:HostApp.callback(5, 1 );", JsBridgeTest.lastLoaded(web));
        assertNull(layer.getParent());
        ClipboardManager clipboard = (ClipboardManager) web.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        // The clipboard holds the text shown when the copy was made, not the later "other text".
        assertEquals("some text", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(web.getContext().getString(R.string.control_clipboard_success), ShadowToast.getTextOfLatestToast());

        show(web);
        // Loading another URL first makes sure the callback read after the tap is a new one.
        web.loadUrl("about:blank");
        web.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 200, 300)); // a tap hides it
        web.dispatchTouchEvent(event(MotionEvent.ACTION_UP, 200, 300));
        assertEquals("javascript:HostApp.callback(5, 1 );", JsBridgeTest.lastLoaded(web));
        assertNull(layer.getParent());

        // A fresh page that never enabled long press selection refuses selectionChanged.
        BaseWebView other = JsBridgeTest.webOf(JsBridgeTest.guideList());
        assertEquals("selectionChanged not support at this page",
                JsBridgeTest.call(other, "selectionChanged", "x", RECT, true).getString("result"));
    }

    /**
     * The page reports its selection. The layer is laid out as a web view of 320 x 600 px lays out
     * its children (Robolectric's web view has no size).
     */
    private static DragLayer show(BaseWebView web) throws Exception {
        // lastLoaded runs the posted work that shows the layer before it is looked up and laid
        // out.
        JsBridgeTest.call(web, "selectionChanged", "some text", RECT, true);
        JsBridgeTest.lastLoaded(web);
        return layOut((DragLayer) web.findViewById(R.id.dragLayer));
    }

    private static DragLayer layOut(DragLayer layer) {
        // Posted position changes are applied first, then the layer is measured and placed at
        // exactly 320 x 600.
        shadowOf(Looper.getMainLooper()).idle();
        layer.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        layer.layout(0, 0, 320, 600);
        return layer;
    }

    private static void drag(DragLayer layer, View handle, int dx, int dy) {
        // The grab is 5 px inside the handle's top left corner, so the down lands on it.
        float x = handle.getLeft() + 5;
        float y = handle.getTop() + 5;
        layer.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, x, y));
        // Two moves, half then full distance; integer halving turns -300 into -150.
        layer.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, x + dx / 2, y + dy / 2));
        layer.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, x + dx, y + dy));
        // Laid out again before the up, so the handle's new layout params hold when the up reports
        // them.
        layOut(layer);
        layer.dispatchTouchEvent(event(MotionEvent.ACTION_UP, x + dx, y + dy));
    }

    private static MotionEvent event(int action, float x, float y) {
        return MotionEvent.obtain(0, 0, action, x, y, 0);
    }
}
