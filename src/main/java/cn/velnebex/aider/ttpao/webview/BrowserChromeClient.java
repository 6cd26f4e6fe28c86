/*
 * Chrome client for web views that must be BaseWebView instances. It injects the bridge script
 * once a page passes 25% progress and answers JavaScript prompt() calls through JsBridge. It also
 * confirms alerts without showing them and swallows console output.
 */
package cn.velnebex.aider.ttpao.webview;

import android.webkit.ConsoleMessage;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import cn.velnebex.aider.ttpao.webview.bridge.JsBridge;

/**
 * 负责WebView的客户端事件处理
 */
public final class BrowserChromeClient extends WebChromeClient {

    private static BrowserChromeClient instance;

    /**
     * Created on the first call and returned to every later caller.
     */
    public static BrowserChromeClient getInstance() {
        if (instance == null)
            instance = new BrowserChromeClient();
        return instance;
    }

    /**
     * @see android.webkit.WebChromeClient#onProgressChanged(android.webkit.WebView, int)
     */
    @Override
    public final void onProgressChanged(WebView view, int progress) {
        // The flag limits injection to once: progress 10 does nothing, 30 injects and sets the
        // flag, and 60 is skipped.
        BaseWebView webView = (BaseWebView) view;

        // 加载进度超过25%且尚未注入时，注入桥接JS
        if (progress > 25 && !webView.isInjectedJS()) {
            webView.injectJS(JsBridge.bridgeScript);
            webView.setIsInjectedJS(true);
        }

        super.onProgressChanged(view, progress);
    }

    /**
     * @see android.webkit.WebChromeClient#onConsoleMessage(android.webkit.ConsoleMessage)
     */
    @Override
    public final boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        // console messages are never output
        return true;
    }

    @Override
    public final boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        // Confirming at once lets the page's alert() return with no dialog shown.
        result.confirm();

        return true;
    }

    /**
     * @see android.webkit.WebChromeClient#onJsPrompt(android.webkit.WebView, java.lang.String, java.lang.String, java.lang.String,
     * android.webkit.JsPromptResult)
     */
    @Override
    public final boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {

        // The prompt text goes to the bridge, and its reply becomes the value prompt() returns in
        // the page.
        result.confirm(JsBridge.handlePrompt(view, message));

        return true;
    }

}
