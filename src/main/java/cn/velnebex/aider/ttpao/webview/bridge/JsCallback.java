/*
 * Holds one page-side callback id, its status and the BaseWebView that answers it; resolve sends
 * the results back as a js call.
 */
package cn.velnebex.aider.ttpao.webview.bridge;

import android.webkit.WebView;

import cn.velnebex.aider.ttpao.webview.BaseWebView;

/**
 * 闭包,用于保存并提供回调函数
 */
public class JsCallback {

	private int    callbackId;
	private int    status;
	private BaseWebView webView;

	public JsCallback(WebView webView, int id) {
		this.callbackId = id;
		this.webView = (BaseWebView) webView;
	}

	public final void markSuccess() {
		status = 1;
	}

	public final void resolve(Object... objects) {
		StringBuilder params = new StringBuilder();
		for (Object o : objects) {
			params.append(",");
			boolean isString = o instanceof String;
			if (isString) {
				params.append("\"");
			}
			params.append(isString ? escapeJs((String) o) : String.valueOf(o));
			if (isString) {
				params.append("\"");
			}
		}

		// Each argument adds a leading comma: id 7, status 1 and args ("ok", 3) give
		// HostApp.callback(7, 1 ,"ok",3). Status stays 0 unless markSuccess ran.
		webView.loadJs(String.format("javascript:HostApp.callback(%d, %d %s);", callbackId, status, params.toString()));
	}

	// keeps a string value inside its double-quoted js literal
	private static String escapeJs(String value) {
		return value.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r");
	}
}
