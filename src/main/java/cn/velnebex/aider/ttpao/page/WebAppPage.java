/*
 * Shows the page at the "flexible_url" extra in a BrowserLayer, titled by the "title" extra, with
 * a back icon that closes the page.
 */
package cn.velnebex.aider.ttpao.page;

import android.os.Bundle;
import android.view.View;

import cn.velnebex.aider.ttpao.R;
import cn.velnebex.aider.ttpao.page.base.BaseActivity;
import cn.velnebex.aider.ttpao.webview.BrowserLayer;

public class WebAppPage extends BaseActivity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    BrowserLayer browser =
        new BrowserLayer(this, getIntent().getStringExtra("flexible_url"), (char) 0);
    setHeader(getIntent().getStringExtra("title"), browser, new int[] {R.drawable.go_back_icon});
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.first_mixed_btn:

        finish();

        break;
    }
  }
}
