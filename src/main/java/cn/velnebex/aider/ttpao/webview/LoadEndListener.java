/*
 * Single-method callback; BrowserLayer's implementation stops its pull-to-refresh header.
 */
package cn.velnebex.aider.ttpao.webview;

public interface LoadEndListener {

    void onLoadEnd();

}
