/*
 * Builds server URLs from two host lists in string resources and keeps the first entry of each in
 * volatile statics, so every thread sees them once they are set. The getters fill them lazily by
 * calling init when they are still null, so calling init yourself is optional. The two build
 * methods start from getUrl and add query parameters through appendParam, which picks '?' or '&'
 * and encodes names and values as UTF-8.
 */
package cn.velnebex.aider.ttpao.io.remote;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;

import cn.velnebex.aider.ttpao.R;
import cn.velnebex.aider.ttpao.crash.ErrorLog;
import cn.velnebex.aider.ttpao.webview.BaseWebView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

/**
 * The server addresses: the API base URL for requests and the page base URL for the web pages,
 * each the first item of its host list. A page URL is the page base plus the page key, with the
 * page's parameters as a URL-encoded query.
 */
public final class PageUrls {
    private static volatile String apiBase;
    private static volatile String pageBase;

    public static void init(Context context) {
        Resources res = context.getResources();
        // Only index 0 is used; an empty array would throw ArrayIndexOutOfBoundsException here.
        apiBase = res.getStringArray(R.array.api_host_list)[0];
        pageBase = res.getStringArray(R.array.page_host_list)[0];
    }

    /**
     * The API base URL; the operation path is appended to it. Reads the hosts from context first
     * if init has not run yet.
     */
    public static String getApiBase(Context context) {
        if (apiBase == null) {
            init(context);
        }
        return apiBase;
    }

    public static String getUrl(Context context, String key) {
        if (pageBase == null) {
            init(context);
        }
        // The key is appended with no separator, so it must carry any slash the page path needs.
        return pageBase + key;
    }

    /**
     * The page of key with the simple extras (text, numbers, booleans) of the activity's intent as
     * query parameters. Values are put on the intent as they are; they are encoded here.
     */
    public static String buildUrl(Context context, String key) {
        StringBuilder url = new StringBuilder(getUrl(context, key));
        // The cast requires context to be an Activity; any other Context throws
        // ClassCastException. Extras of other types, such as parcelables or arrays, are skipped.
        Bundle extras = ((Activity) context).getIntent().getExtras();
        if (extras != null) {
            for (String name : extras.keySet()) {
                Object value = extras.get(name);
                if (value instanceof String || value instanceof Number || value instanceof Boolean) {
                    appendParam(url, name, String.valueOf(value));
                }
            }
        }
        return url.toString();
    }

    /**
     * The page of key with the arg values of webView as query parameters.
     */
    public static String buildWebViewUrl(Context context, String key, BaseWebView webView) {
        StringBuilder url = new StringBuilder(getUrl(context, key));
        Map<String, String> args = webView.getArgValues();
        if (args != null) {
            for (Map.Entry<String, String> arg : args.entrySet()) {
                appendParam(url, arg.getKey(), arg.getValue());
            }
        }
        return url.toString();
    }

    private static void appendParam(StringBuilder url, String name, String value) {
        // The first parameter gets '?' unless the URL already contains one. For example, key "a"
        // with parameters x=1 and y="b c" gives base + "a?x=1&y=b+c", since URLEncoder turns
        // spaces into '+'.
        url.append(url.indexOf("?") < 0 ? '?' : '&');
        try {
            // A null value becomes an empty one, giving "name=".
            url.append(URLEncoder.encode(name, "UTF-8")).append('=')
                    .append(URLEncoder.encode(value == null ? "" : value, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            ErrorLog.logError("param(" + name + ") encode error!");
        }
    }
}
