/*
 * Robolectric tests for the layer that wraps a page's web view. They check the URL a guide list
 * page builds from its intent extras. They check that a drag down the layer reloads the page once
 * and moves the header hint from loading back to normal as the client reports start and finish.
 * They also check that a failed load shows the error frame, whose button reloads. Pages, web views
 * and the last loaded URL come from JsBridgeTest's helpers, against a stub API server started once
 * per class and a host process started and ended around each test.
 */
package cn.velnebex.aider.ttpao.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebViewClient;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import apistub.ApiStub;
import cn.velnebex.aider.ttpao.AppHost;
import cn.velnebex.aider.ttpao.R;

/**
 * J41: pages by key with their parameters, pull to refresh, the error view.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowserLayerTest {

    @BeforeClass
    public static void server() {
        // Started once for the class, so every test loads pages from the same stub server.
        ApiStub.start();
    }

    @Before
    public void start() throws Exception {
        // A fresh host process per test; endProcess after it keeps one test's pages and state out
        // of the next.
        AppHost.started();
    }

    @After
    public void end() throws Exception {
        AppHost.endProcess();
    }

    @Test
    public void aPageKeyOpensWithItsParametersAndAPullReloadsIt() throws Exception {
        BrowserLayer layer = JsBridgeTest.layerOf(JsBridgeTest.guideList());
        BaseWebView web = layer.getWebView();
        String url = JsBridgeTest.lastLoaded(web);
        assertTrue(url, url.startsWith(JsBridgeTest.PAGES + "guide-list?"));
        // The extras 3, "Guides & Tips" and 7 become query parameters, form encoded, so the space
        // is sent as + and the & as %26.
        assertTrue(url, url.contains("gameId=3") && url.contains("gameName=Guides+%26+Tips") && url.contains("categoryId=7"));

        // The 300 px drag from the top asks the web view to reload, and the header hint switches
        // to its loading text.
        pull(layer);
        assertEquals(1, shadowOf(web).getReloadInvocations());
        TextView hint = (TextView) layer.findViewById(R.id.xlistview_header_hint_textview);
        assertEquals(web.getContext().getString(R.string.xlistview_header_hint_loading), hint.getText().toString());
        WebViewClient client = shadowOf(web).getWebViewClient();
        client.onPageStarted(web, url, null);
        client.onPageFinished(web, url);
        // A start followed by a finish ends the load and puts the hint back to normal.
        assertEquals(web.getContext().getString(R.string.xlistview_header_hint_normal), hint.getText().toString());
        // A start with no finish leaves a load running, so the pull below must not reload and the
        // count stays at 1.
        client.onPageStarted(web, url, null);
        pull(layer); // no second load while one runs
        assertEquals(1, shadowOf(web).getReloadInvocations());
    }

    @Test
    public void aFailedPageShowsTheErrorViewAndItsRetryLoadsAgain() throws Exception {
        BaseWebView web = JsBridgeTest.webOf(JsBridgeTest.guideList());
        View parent = web.getParentView();
        WebViewClient client = shadowOf(web).getWebViewClient();
        client.onPageStarted(web, web.getUrl(), null);
        assertFalse(parent.findViewById(R.id.error_frame).isShown());
        // The error is reported before the page finishes, in the order the engine uses; the frame
        // is checked only after the finish.
        client.onReceivedError(web, WebViewClient.ERROR_CONNECT, "refused", web.getUrl());
        client.onPageFinished(web, web.getUrl());
        assertTrue(parent.findViewById(R.id.error_frame).isShown());

        // The retry hides the frame and asks for exactly one reload.
        parent.findViewById(R.id.error_button).performClick();
        assertFalse(parent.findViewById(R.id.error_frame).isShown());
        assertEquals(1, shadowOf(web).getReloadInvocations());
    }

    /** A finger pulling the list down from its top and letting go. */
    private static void pull(BrowserLayer layer) {
        // Down at y 100, fifteen moves of 20 px up to y 400, then up: a steady 300 px pull at x
        // 100.
        layer.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
        for (int y = 120; y <= 400; y += 20) {
            layer.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        layer.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 100, 400, 0));
    }
}
