/*
 * Shows the collection list inside a BrowserLayer opened with the "mycollect" name, placed as the
 * header's content with a back icon, and closes itself when first_mixed_btn is clicked.
 */
package cn.velnebex.aider.ttpao.page;

import android.os.Bundle;
import android.view.View;

import cn.velnebex.aider.ttpao.MainApp;
import cn.velnebex.aider.ttpao.R;
import cn.velnebex.aider.ttpao.page.base.BaseActivity;
import cn.velnebex.aider.ttpao.webview.BrowserLayer;

/**
 * 收藏页面
 */
public class MyCollectPage extends BaseActivity {

    /**
     * Set only in onCreate; onClick never uses it.
     */
    private BrowserLayer browserLayer;

    public MyCollectPage() {
    }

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
        browserLayer = new BrowserLayer(this, "mycollect");
        setHeader(MainApp.getInstance().getResources().getString(R.string.page_title_collect),
                browserLayer, new int[]{R.drawable.go_back_icon});
    }

}
