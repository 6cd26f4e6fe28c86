/*
 * Shows three web-backed tabs of the user's posting activity and tells the rest of the app, once
 * per page, when the replies-to-me tab has been seen. onCreate builds the header, swaps in the
 * three BrowserLayer tabs, opens the tab named by the select_type extra, then reports the opening
 * tab through markRepliesRead; later tab changes report through onPageSelected.
 */
package cn.velnebex.aider.ttpao.page;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import cn.velnebex.aider.ttpao.MainApp;
import cn.velnebex.aider.ttpao.R;
import cn.velnebex.aider.ttpao.page.base.TrackTabActivity;
import cn.velnebex.aider.ttpao.webview.BrowserLayer;

import java.io.Serializable;

/**
 * 帖子: others' replies to the user's posts, the user's replies and the user's posts, built as
 * CommentHubPage is.
 */
public class PosterHubPage extends TrackTabActivity {

	/**
	 * Per-instance flag, so the read broadcast goes out at most once for each page instance.
	 */
	boolean repliesRead;

	/**
	 * Only tab 0 (others' replies) counts as reading; IndexPage answers the broadcast by clearing
	 * pref_unread_poster_count and the reply dot.
	 */
	private void markRepliesRead(int selectedTab) {
		if (selectedTab == 0 && !repliesRead) {
			LocalBroadcastManager.getInstance(this).sendBroadcast(
					new Intent("local.NEW_REPLY_READ_ACTION"));
			// Set after sending, so coming back to tab 0 later sends nothing more.
			repliesRead = true;
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.first_mixed_btn) {
			finish();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setupTabs(MainApp.getInstance().getResources().getString(R.string.page_title_poster), new int[] { R.drawable.go_back_icon });

		clearTabView();
		setupTabs(
				new String[] {
						MainApp.getInstance().getResources().getString(R.string.tabtle_others_reply),
						MainApp.getInstance().getResources().getString(R.string.tabtle_my_reply),
						MainApp.getInstance().getResources().getString(R.string.tabtle_my_poster) },
				new View[] {
						new BrowserLayer(this, "others-reply", (byte) 0),
						new BrowserLayer(this, "my-reply", (byte) 0),
						new BrowserLayer(this, "my-poster", (byte) 0) });

		// The extra is an Integer tab index; a missing extra means tab 0.
		Serializable selectType = getIntent().getSerializableExtra("select_type");
		int selectedTab = (selectType == null) ? 0 : (Integer) selectType;
		// Tab 0 needs no selectTab call; any other index is passed on plus one, e.g. an extra of 2
		// calls selectTab(3).
		if (selectedTab != 0) {
			selectTab(selectedTab + 1);
		}

		setupSections(3, 0, 0, 0L, 0L);

		// Covers the tab the page opens on; an intent opening tab 1 or 2 sends nothing until the
		// user moves to tab 0.
		markRepliesRead(selectedTab);
	}

	@Override
	public void onPageSelected(int position) {
		super.onPageSelected(position);
		markRepliesRead(position);
	}
}
