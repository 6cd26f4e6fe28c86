/*
 * Shows the subcategories of a category passed as the parcelable "subCatePojo" extra. With fewer
 * than two subcategories it shows one list page for the first id; otherwise it builds one web tab
 * per subcategory. Before the base class loads a tab, checkLoadTab stores that tab's subcategory
 * id in the intent's "categoryId" extra, so the id always matches the tab about to load.
 */
package cn.velnebex.aider.ttpao.page;

import android.os.Bundle;
import android.view.View;

import cn.velnebex.aider.ttpao.R;
import cn.velnebex.aider.ttpao.io.remote.promise.pojo.SubCatePojo;
import cn.velnebex.aider.ttpao.page.base.TrackTabActivity;
import cn.velnebex.aider.ttpao.webview.BrowserLayer;

import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

/**
 * 攻略细分类
 */
public class GuideSubCatePage extends TrackTabActivity {

	private SubCatePojo subCate;

	@Override
	protected final void checkLoadTab(int position) {
		// Must run before super.checkLoadTab so the load sees this tab's id, e.g. position 2
		// writes subCateIds[2].
		getIntent().putExtra("categoryId", subCate.subCateIds[position]);
		super.checkLoadTab(position);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.first_mixed_btn: {
			finish();
		} break;
		default: {
		}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		subCate = getIntent().getParcelableExtra("subCatePojo");
		// Totals of 0 and 1 both use subCateIds[0], so the array needs at least one entry.
		if (subCate.total < 2) { // 数量为0的时候按1来处理
			getIntent().putExtra("categoryId", subCate.subCateIds[0]);
			setHeader(subCate.cateName, new BrowserLayer(this, "guide-list").setPageBackground(),
					new int[] { R.drawable.go_back_icon });
		} else {
			setupTabs(subCate.cateName, new int[] { R.drawable.go_back_icon });

			// subCateNames and subCateIds are indexed by tab position, so both need at least total
			// entries.
			int size = subCate.total;
			View[] innerViews = new View[size];
			for (int i = 0; i < size; i++) {
				innerViews[i] = new BrowserLayer(this, "guide-list", (byte) 0).setPageBackground();
			}
			setupTabs(subCate.subCateNames, innerViews);
		}
	}

	@Override
	public void onPageSelected(int position) {
		HashMap<String, String> map = new HashMap<String, String>();
		// The analytics event uses the id for the new position and is sent before the base class
		// handles the change.
		map.put("categoryId", String.valueOf(subCate.subCateIds[position]));
		MobclickAgent.onEvent(this, "news_category", map);

		super.onPageSelected(position);
	}
}
