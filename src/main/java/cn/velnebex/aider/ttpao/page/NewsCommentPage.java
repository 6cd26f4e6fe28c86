/*
 * Shows comments for one news item in a BrowserLayer opened with "guide-comment", under a header
 * with a back icon, and closes on first_mixed_btn; setupSections configures the bottom input.
 */
package cn.velnebex.aider.ttpao.page;

import android.os.Bundle;
import android.view.View;

import cn.velnebex.aider.ttpao.R;
import cn.velnebex.aider.ttpao.page.base.BottomInputActivity;
import cn.velnebex.aider.ttpao.webview.BrowserLayer;

/**
 * 新闻评论页面
 */
public class NewsCommentPage extends BottomInputActivity {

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

        BrowserLayer browserLayer = new BrowserLayer(this, "guide-comment");

        setHeader(getString(R.string.page_title_newscot), browserLayer, new int[]{R.drawable.go_back_icon});

        // The news id arrives as a Serializable extra cast to Long; when it is absent, 0L is
        // passed instead.
        Object serializableExtra = getIntent().getSerializableExtra("newsId");
        setupSections(3, 0, 0,
                serializableExtra == null ? 0L : ((Long) serializableExtra).longValue(),
                0L);
    }

}
