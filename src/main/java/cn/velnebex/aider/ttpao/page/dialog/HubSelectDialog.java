/*
 * Lets a web page's script choose between two options and resolves the matching JavaScript
 * callback with no arguments. showChoices stores both callbacks and shows the dialog; a click
 * hides it and resolves only the chosen callback.
 */
package cn.velnebex.aider.ttpao.page.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import cn.velnebex.aider.ttpao.R;
import cn.velnebex.aider.ttpao.ui.widget.FullScreenDialog;
import cn.velnebex.aider.ttpao.webview.bridge.JsCallback;

public final class HubSelectDialog extends FullScreenDialog implements View.OnClickListener {

    private JsCallback originCallback;
    private JsCallback replyCallback;


    public HubSelectDialog(Context context) {
        super(context, R.layout.dialog_hubselect, true);
    }

    public final void showChoices(JsCallback reply, JsCallback origin) {
        this.replyCallback = reply;
        this.originCallback = origin;

        super.show();
    }

    @Override
    public final void onClick(View view) {
        int viewId = view.getId();

        // Hidden before resolving, so the dialog is already gone when the callback runs.
        this.hide();

        switch (viewId) {
            case R.id.origin_text:
                if(originCallback != null) {
                    originCallback.resolve(new Object[0]);
                    // Cleared so a callback resolves at most once; the unchosen callback stays
                    // until the next showChoices replaces it.
                    originCallback = null;
                }
                break;
            case R.id.reply_text:
                if(replyCallback != null) {
                    replyCallback.resolve(new Object[0]);
                    replyCallback = null;
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        findViewById(R.id.reply_text).setOnClickListener(this);
        findViewById(R.id.origin_text).setOnClickListener(this);
    }
}
