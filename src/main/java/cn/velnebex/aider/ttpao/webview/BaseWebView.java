/*
 * A WebView that handles page loading, error display, JavaScript injection and scroll reporting
 * for a BrowserLayer. The constructor installs one WebViewClient. That client tracks the loading
 * flag, resets the bridge and at-bottom flags on each page start, and shows or hides the error
 * frame found through parentView. Scroll changes flow from onScrollChanged to the vertical scroll
 * listener and to the edge-triggered scroll-bottom callback. A touch-down clears the scrolling
 * flag. Until setParentView is called, showError does nothing.
 */
package cn.velnebex.aider.ttpao.webview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.velnebex.aider.ttpao.R;
import cn.velnebex.aider.ttpao.webview.bridge.JsCallback;
import cn.velnebex.aider.ttpao.webview.selection.SelectionHandler;

import java.util.HashMap;

/**
 * The web view of a BrowserLayer. JavaScript is on, the shared BrowserChromeClient injects the
 * bridge into each page, and page loads are reported to the LoadEndListener. A page that fails to
 * load shows the parent view's error frame, whose button loads it again. It also passes its
 * scrolling on to listeners and to the page's scroll-bottom callback.
 */
public class BaseWebView extends WebView {

    /**
     * Holds the error frame and retry button; null until setParentView.
     */
    private View parentView;
    /**
     * Only its presence is used, by isPullScrollEnabled.
     */
    private BrowserLayer parentBrowser;
    private LoadEndListener loadEndListener;
    private OnScrollListener verticalScrolledListener;
    /**
     * Stored and returned unchanged; this class never reads it.
     */
    private HashMap<String, String> argValues;
    private SelectionHandler selectionHandler;

    /**
     * True from onPageStarted to onPageFinished.
     */
    private boolean loading;
    // the bridge script has been injected into the current page
    private boolean injectedJS;
    // the content has scrolled since the finger last went down
    private boolean scrolling;

    /**
     * In CSS pixels, compared with getContentHeight in onScrollChanged.
     */
    private int scrollBottomThreshold;
    private JsCallback scrollBottomCallback;
    // the scroll-bottom callback fired and the page has not left the bottom area since
    private boolean atBottom;

    @SuppressLint("SetJavaScriptEnabled")
    public BaseWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getSettings().setJavaScriptEnabled(true);
        setWebChromeClient(BrowserChromeClient.getInstance());
        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                loading = true;
                // a new page needs the bridge again
                injectedJS = false;
                // A new page may fire the scroll-bottom callback again.
                atBottom = false;
                // Hides any error frame left from the previous attempt.
                showError(false);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // Only the page-start hook and the retry button clear the frame, so it stays up
                // after onPageFinished reports the failed load.
                showError(true);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                loading = false;
                if (loadEndListener != null) {
                    loadEndListener.onLoadEnd();
                }
            }
        });
    }

    /**
     * parentView holds the error frame and its retry button (base_browser).
     */
    public void setParentView(View parentView) {
        this.parentView = parentView;
        // parentView must contain error_button. The retry hides the frame at once and reloads the
        // current page.
        parentView.findViewById(R.id.error_button).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showError(false);
                reload();
            }
        });
    }

    private void showError(boolean show) {
        if (parentView != null) {
            parentView.findViewById(R.id.error_frame).setVisibility(show ? VISIBLE : GONE);
        }
    }

    public View getParentView() {
        return parentView;
    }

    public void setParentBrowser(BrowserLayer browser) {
        parentBrowser = browser;
    }

    public void setLoadEndListener(LoadEndListener listener) {
        loadEndListener = listener;
    }

    /**
     * LinkClickListener has no methods, so there is nothing to tell it and it is not kept.
     */
    public void setLinkClickListener(LinkClickListener listener) {
    }

    public void setOnVerticalScrolledListener(OnScrollListener listener) {
        verticalScrolledListener = listener;
    }

    /**
     * Values the page URL is built with (PageUrls.buildWebViewUrl).
     */
    public void setArgValues(HashMap<String, String> argValues) {
        this.argValues = argValues;
    }

    public HashMap<String, String> getArgValues() {
        return argValues;
    }

    public boolean isLoading() {
        return loading;
    }

    /**
     * Reloads the page when url is the one showing, otherwise loads url.
     */
    public void reloadUrl(String url) {
        // Comparing with getUrl chooses reload for the page already showing; a null url skips the
        // comparison and goes to loadUrl.
        if (url != null && url.equals(getUrl())) {
            reload();
        } else {
            loadUrl(url);
        }
    }

    public boolean isScrolling() {
        return scrolling;
    }

    /**
     * True when the web view sits in a pull-to-refresh BrowserLayer, whose header then takes
     * part in the vertical moves.
     */
    public boolean isPullScrollEnabled() {
        return parentBrowser != null;
    }

    public boolean isInjectedJS() {
        return injectedJS;
    }

    public void setIsInjectedJS(boolean injected) {
        injectedJS = injected;
    }

    /**
     * Runs script in the current page.
     */
    public void injectJS(String script) {
        // Unlike loadJs, this calls loadUrl directly, so it must run on the WebView's own thread.
        loadUrl("javascript:" + script);
    }

    /**
     * Runs a javascript: URL in the current page; may be called from any thread.
     */
    public void loadJs(final String js) {
        // Posting to the view's queue moves the call onto the UI thread, so loadJs may be called
        // from a bridge or worker thread.
        post(new Runnable() {
            @Override
            public void run() {
                loadUrl(js);
            }
        });
    }

    public boolean existVerticalScrollbar() {
        // True when the content is taller than the visible area.
        return computeVerticalScrollRange() > computeVerticalScrollExtent();
    }

    /**
     * Lets the page select text by long press. The hooks get, in order: the long press, the end of
     * a start-handle drag, the end of an end-handle drag, another action, and the hiding of the
     * selection.
     */
    public void enableLongPressSelection(JsCallback onStart, JsCallback onSelected, JsCallback onBeforeMenu,
            JsCallback onAfterMenu, JsCallback onExited) {
        // A later call replaces the previous handler.
        selectionHandler = new SelectionHandler(this, onStart, onSelected, onBeforeMenu, onAfterMenu, onExited);
    }

    /**
     * Null until enableLongPressSelection.
     */
    public SelectionHandler getSelectionHandler() {
        return selectionHandler;
    }

    /**
     * callback is resolved each time the page scrolls to within threshold CSS pixels of its
     * bottom.
     */
    public void setOnScrollBottomListener(int threshold, JsCallback callback) {
        scrollBottomThreshold = threshold;
        scrollBottomCallback = callback;
        // Clearing atBottom lets the new callback fire on the next vertical scroll, even when the
        // page already sits at the bottom.
        atBottom = false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            // Each new touch starts as not scrolling; onScrollChanged sets the flag again once the
            // content moves.
            scrolling = false;
        }
        return super.onTouchEvent(ev);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // Horizontal-only moves return here, so they neither mark scrolling nor reach the
        // listeners.
        if (t == oldt) {
            return;
        }
        scrolling = true;
        if (verticalScrolledListener != null) {
            verticalScrolledListener.onScrolled(t, oldt);
        }
        if (scrollBottomCallback != null) {
            float density = getResources().getDisplayMetrics().density;
            // getContentHeight is in CSS pixels while t and getHeight are physical pixels, hence
            // the division by density. Example: density 2, content height 2000, t 2800 and height
            // 1000 give 2000 − 1900 = 100 remaining, which meets a threshold of 100.
            float remaining = getContentHeight() - (t + getHeight()) / density;
            boolean nearBottom = remaining <= scrollBottomThreshold;
            // Fires only when the page enters the bottom area, not on every scroll inside it;
            // leaving the area and coming back fires again.
            if (nearBottom && !atBottom) {
                scrollBottomCallback.resolve();
            }
            atBottom = nearBottom;
        }
    }

    /**
     * Told of each vertical scroll of the content.
     */
    public interface OnScrollListener {
        /**
         * curY and oldY are the new and previous vertical scroll offsets in pixels.
         */
        void onScrolled(int curY, int oldY);
    }
}
