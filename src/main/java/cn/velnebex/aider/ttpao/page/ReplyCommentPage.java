/*
 * Shows the comments under one reply as a web page with a bottom input bar, closed by the header's
 * back button. onCreate builds the BrowserLayer body first, frames it with setHeader, then hands
 * the reply and post ids from the intent to setupSections.
 */
package cn.velnebex.aider.ttpao.page;

import android.os.Bundle;
import android.view.View;

import cn.velnebex.aider.ttpao.R;
import cn.velnebex.aider.ttpao.page.base.BottomInputActivity;
import cn.velnebex.aider.ttpao.webview.BrowserLayer;

/**
 * 帖子回复的评论页面
 */
public class ReplyCommentPage extends BottomInputActivity {

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.first_mixed_btn:
                finish();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The page content is a BrowserLayer keyed "reply-comment"; it gets posterId and
        // primaryId from the intent.
        BrowserLayer browserLayer = new BrowserLayer(this, "reply-comment");

        // The single icon fills first_mixed_btn, which onClick answers by finishing.
        setHeader(getString(R.string.page_title_replycot), browserLayer, new int[]{R.drawable.go_back_icon});

        // posterId is the reply being commented on and primaryId its post, as issue type 1 (post
        // comment) expects. The bar stays hidden until the page asks for it.
        long replyId = getIntent().getLongExtra("posterId", 0L);
        // A missing extra reads as 0 for either id.
        long primaryId = getIntent().getLongExtra("primaryId", 0L);
        setupSections(3, 0, 1, replyId, primaryId);
    }

}
