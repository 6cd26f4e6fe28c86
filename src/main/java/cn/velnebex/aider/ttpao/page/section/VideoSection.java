/*
 * Shows a page section whose content is a BrowserLayer for "video-list", passed to BaseView.
 */
package cn.velnebex.aider.ttpao.page.section;

import android.content.Context;
import android.util.AttributeSet;

import cn.velnebex.aider.ttpao.page.base.BaseView;
import cn.velnebex.aider.ttpao.webview.BrowserLayer;

/**
 * 视频页面
 */
public class VideoSection extends BaseView {
    private BrowserLayer browserLayer;
    public VideoSection(Context context) {
        super(context, new BrowserLayer(context, "video-list", (byte) 0));
    }

    public VideoSection(Context context, AttributeSet attrs) {
        super(context, attrs, new BrowserLayer(context, "video-list", (byte) 0));
    }

    public VideoSection(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, new BrowserLayer(context, "video-list", (byte) 0), defStyle);
    }

    /**
     * The first call finds the layer by the tag "inner_browser_tag" and keeps it; each call then
     * reloads its content.
     */
    @Override
    public final void reload() {
        if (browserLayer == null) {
            browserLayer = (BrowserLayer) findViewWithTag("inner_browser_tag");
        }
        browserLayer.loadContent();
    }
}
