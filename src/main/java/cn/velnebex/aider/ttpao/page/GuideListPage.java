/*
 * Shows a single web-backed list page titled with the "gameName" extra, whose back button finishes
 * the page and whose search button opens SearchPage.
 */
package cn.velnebex.aider.ttpao.page;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import cn.velnebex.aider.ttpao.R;
import cn.velnebex.aider.ttpao.page.base.BaseActivity;
import cn.velnebex.aider.ttpao.webview.BrowserLayer;

public class GuideListPage extends BaseActivity {
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.first_mixed_btn: {
			finish();
		} break;
		case R.id.second_mixed_btn: {
			Intent searchIntent = new Intent(this, SearchPage.class);
			// Opens the search page without a transition animation, as the other pages' header
			// buttons do.
			searchIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(searchIntent);
		} break;
		default: {
		}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		String gameName = getIntent().getStringExtra("gameName");
		setHeader(gameName, new BrowserLayer(this, "guide-list").setPageBackground(),
				new int[] { R.drawable.go_back_icon, R.drawable.other_search_icon });		
	}
}
