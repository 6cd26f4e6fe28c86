/*
 * Shows two web-backed tabs of comments, others' and the user's own, under a header with a back
 * button, and reports to the rest of the app when the first tab has been viewed. The start tab
 * comes from the Integer "select_type" extra. markCommentsRead runs in onCreate and on every page
 * change, and sends the read broadcast at most once per instance. bindDialogBridge hands script
 * callbacks to a selection dialog that exists only from the end of onCreate until onDestroy
 * dismisses it.
 */
package cn.velnebex.aider.ttpao.page;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import cn.velnebex.aider.ttpao.MainApp;
import cn.velnebex.aider.ttpao.R;
import cn.velnebex.aider.ttpao.page.base.TrackTabActivity;
import cn.velnebex.aider.ttpao.page.dialog.HubSelectDialog;
import cn.velnebex.aider.ttpao.webview.BrowserLayer;
import cn.velnebex.aider.ttpao.webview.bridge.JsCallback;

import com.umeng.analytics.MobclickAgent;

import java.io.Serializable;
import java.util.HashMap;

/**
 * 评论
 */
public class CommentHubPage extends TrackTabActivity {

	private HubSelectDialog hubSelectDialog;

	private final int initialTab = 0;

	/**
	 * Latches after the first broadcast, so later visits to tab 0 send nothing more.
	 */
	boolean commentsRead;
	private void markCommentsRead(int selectedTab) {
		if (selectedTab == 0 && !commentsRead) {
			LocalBroadcastManager.getInstance(this).sendBroadcast(
					new Intent("local.NEW_COMMENT_READ_ACTION"));
			commentsRead = true;
		}
	}
	
	/**
	 * Only valid after onCreate, because hubSelectDialog is still null before it.
	 */
	public final void bindDialogBridge(JsCallback replyCallback,
			JsCallback originCallback) {
		hubSelectDialog.showChoices(replyCallback, originCallback);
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

		setupTabs(MainApp.getInstance().getResources().getString(R.string.game_discuss), new int[] { R.drawable.go_back_icon });

		clearTabView();
		setupTabs(
				new String[] {
						MainApp.getInstance().getResources().getString(R.string.tabtle_others_comment),
						MainApp.getInstance().getResources().getString(R.string.tabtle_my_comment) },
				new View[] {
						new BrowserLayer(this, "others-comment", (byte) 0),
						new BrowserLayer(this, "my-comment", (byte) 0) });

		Serializable selectType = getIntent()
				.getSerializableExtra("select_type");
		// The extra must be an Integer when present, or the cast throws; a missing extra means tab
		// 0.
		int selectedTab = (selectType == null) ? 0 : (Integer) selectType;

		selectType = getIntent().getSerializableExtra("select_type");
		int tabIdx = (selectType == null) ? 0 : (Integer) selectType;

		// A non-zero extra selects the value plus one, e.g. select_type 1 calls selectTab(2); only
		// an extra of 0 or none leads markCommentsRead to broadcast below.
		if (tabIdx != 0) {
			selectTab(selectedTab + 1);
		}
		
		setupSections(3, 0, 0, 0L, 0L);

		markCommentsRead(selectedTab);
		
		// Created last, so bindDialogBridge throws if called before onCreate has reached this
		// line.
		hubSelectDialog = new HubSelectDialog(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Guards the case where onCreate did not reach the dialog creation.
		if (hubSelectDialog != null) {
			hubSelectDialog.dismiss();
		}
	}
	
	@Override
	public void onPageSelected(int position) {
		super.onPageSelected(position);
		markCommentsRead(position);
		
		// Position 0 reports type "recieve" and any other position reports "send".
		HashMap<String, String> map = new HashMap<String, String>();
		if (position == 0) {
			map.put("type", "recieve");
		} else {
			map.put("type", "send");
		}
		MobclickAgent.onEvent(this, "userscomment_category", map);
	}
}
