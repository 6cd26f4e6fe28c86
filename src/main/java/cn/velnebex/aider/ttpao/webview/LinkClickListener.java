/*
 * Empty listener type that BrowserLayer passes to its web view for link clicks.
 */
package cn.velnebex.aider.ttpao.webview;

public interface LinkClickListener {
}
