/*
 * Pull-to-refresh list whose one row is an inflated layout holding a BaseWebView, so pulling past
 * the page top shows the list header and reloads the page. The constructors or setUrl pick whether
 * the URL is used as given or built through PageUrls, and whether loading starts at once. The web
 * view's load-end callback stops the refresh that a pull or reloadContent starts. Touch
 * interception decides on each move whether the list or the web view handles a vertical drag.
 */
package cn.velnebex.aider.ttpao.webview;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;

import cn.velnebex.aider.ttpao.R;
import cn.velnebex.aider.ttpao.io.remote.PageUrls;
import cn.velnebex.aider.ttpao.page.base.BaseActivity;
import cn.velnebex.aider.ttpao.ui.morelist.XListView;

import java.util.HashMap;

/**
 * 基础WebView容器
 */
public class BrowserLayer extends XListView {

    private Context context;
    private BaseWebView webView;
    private RelativeLayout container;// 内含一个WebView
    private ContainerAdapter adapter;


    /**
     * Read by loadContent and reloadContent: loadDirectly true loads the URL as given, false has
     * PageUrls build it first.
     */
    private String url;
    private boolean loadDirectly;

    public BrowserLayer(Context context, String url) {
        super(context);
        init(context, false, url, true);
    }

    /**
     * The byte only selects this overload and its value is unused; nothing loads until loadContent
     * is called.
     */
    public BrowserLayer(Context context, String url, byte noAutoLoad) {
        super(context);
        init(context, false, url, false);
    }

    /**
     * The char only selects this overload; the URL is loaded at once without PageUrls.
     */
    public BrowserLayer(Context context, String url, char direct) {
        super(context);
        init(context, true, url, true);
    }

    public BrowserLayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The init_uri and start_now attributes supply the URL and whether to load; this path
        // always builds the URL through PageUrls.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.BrowserLayer);
        // Whether to load at once defaults to true.
        init(context, false, a.getString(R.styleable.BrowserLayer_init_uri),
                a.getBoolean(R.styleable.BrowserLayer_start_now, true));
        a.recycle();
    }

    private void init(Context context, boolean loadDirectly, String url, boolean loadContent) {
        this.context = context;
        this.url = url;
        this.loadDirectly = loadDirectly;

        // Inflated without a parent because the adapter returns it as the list's single row.
        container = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.base_browser, null);
        setTag("inner_browser_tag");

        webView = (BaseWebView) container.findViewById(R.id.webview_content);
        webView.setParentView(container);
        webView.setParentBrowser(this);
        webView.setLoadEndListener(new LoadEndListener() {
            @Override
            public final void onLoadEnd() {
                stopRefresh();
            }
        });

        setBackgroundColor(getResources().getColor(android.R.color.transparent));
        setFocusable(true);
        setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        requestFocus();
        setPullRefreshEnable(true);
        setPullLoadEnable(false);

        setVerticalScrollBarEnabled(false);
        setDivider(null); // 去掉默认的横线

        setXListViewListener(new XListView.XListViewListener() {
            @Override
            public final void onRefresh() {
                // Pulls during a load do not restart it.
                if (!webView.isLoading())
                    webView.reload();
            }
        });

        adapter = new ContainerAdapter();
        setAdapter(adapter);

        if (loadContent) {
            BrowserLayer.this.loadContent();
        }
    }


    final class ContainerAdapter extends BaseAdapter {

        @Override
        public final int getCount() {
            return 1;
        }

        @Override
        public final Object getItem(int position) {
            return position;
        }

        @Override
        public final long getItemId(int position) {
            return position;
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) convertView = container;
            convertView.setClickable(true);
            // The row takes the list's measured height so the web view fills the visible area.
            convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, parent.getMeasuredHeight()));
            return convertView;
        }
    }


    public final BrowserLayer setPageBackground() {
        setBackgroundResource(R.color.webview_page_bg_color);

        webView.getParentView().setBackgroundResource(R.color.webview_page_bg_color);

        return this;
    }

    /**
     * Shows the refresh header, then reloads with the same URL choice as loadContent: the URL as
     * given, PageUrls.buildUrl inside a BaseActivity, or buildWebViewUrl with the web view
     * otherwise.
     */
    public final void reloadContent() {
        startRefresh();

        if (loadDirectly) {
            webView.reloadUrl(url);
        } else {
            if (context instanceof BaseActivity) {
                webView.reloadUrl(PageUrls.buildUrl(context, url));
            } else {
                webView.reloadUrl(PageUrls.buildWebViewUrl(context, url, webView));
            }
        }
    }

    public final void loadContent() {
        if (loadDirectly) {
            webView.loadUrl(url);

        } else {
            if (context instanceof BaseActivity) {
                webView.loadUrl(PageUrls.buildUrl(getContext(), url));
            } else {
                webView.loadUrl(PageUrls.buildWebViewUrl(context, url, webView));
            }
        }
    }

    public final BaseWebView getWebView() {
        return webView;
    }

    // -------------------------resolve the effect of swiping on webview and listview

    private float lastTouchY;
    private boolean isPulling = false;
    private boolean firstMove = true;
    private float pullStartY = 0.0f;

    /**
     * Returning true hands the rest of the gesture to the list, which pulls the header down.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean intercept = false;
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastTouchY = ev.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                final float curY = ev.getRawY();
                final float dy = curY - lastTouchY;
                // Example: DOWN at raw y 500, then MOVE to 508 gives dy 8, so with the page idle
                // and at the top the move is intercepted; a MOVE of 3 pixels is not.
                lastTouchY = curY;

                // 网页位于顶部且向下拉动时拦截事件
                intercept = (!webView.isScrolling() && dy > 5 && webView.getScrollY() <= 0);

                // With pull scrolling on, an upward drag while the header shows goes to the list
                // to close it. Once the header is hidden, the drag scrolls the web view by the
                // finger's travel: moving from 400 to 380 calls scrollBy(0, 20).
                if (webView.isPullScrollEnabled()) {
                    if (dy < 0 && isHeaderVisible()) {
                        isPulling = true;
                        pullStartY = curY;
                        onTouchEvent(ev);
                    } else if (isPulling && !isHeaderVisible()) {
                        // The first move after the header hides only records a start point, so the
                        // page does not jump.
                        if (firstMove)
                            pullStartY = curY;
                        firstMove = false;
                        webView.scrollBy(0, (int) (pullStartY - curY));
                        pullStartY = curY;
                    }
                }
                break;
            // Any other action, such as up or cancel, ends the pull state.
            default:
                isPulling = false;
                firstMove = true;
                lastTouchY = -1;
                break;
        }
        return intercept;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Keeps the header hidden after a resize by selecting the row after it.
        setSelectionAfterHeaderView();
    }


    public void setLinkClickListener(LinkClickListener listener) {
        webView.setLinkClickListener(listener);
    }

    /**
     * Only stores the values; call loadContent or reloadContent to use them.
     */
    public void setUrl(String url, boolean loadDirectly) {
        this.url = url;
        this.loadDirectly = loadDirectly;
    }

    public void setWebViewArgValues(HashMap<String, String> argValues) {
        webView.setArgValues(argValues);
    }
}
