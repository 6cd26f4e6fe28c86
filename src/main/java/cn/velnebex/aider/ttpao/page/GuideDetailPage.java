/*
 * Shows one web page for a detail entry, with back and comment buttons in the header, plus a
 * back-to-game button when the app's guide step is non-zero. The entry id comes from the "newsId"
 * extra and is used for the section setup and by the comment button to open the comment page. A
 * registered user-state broadcast makes the page reload after login or logout. The back-to-game
 * button resets the guide step to 0 and moves the whole task to the background.
 */
package cn.velnebex.aider.ttpao.page;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import cn.velnebex.aider.ttpao.MainApp;
import cn.velnebex.aider.ttpao.R;
import cn.velnebex.aider.ttpao.crash.ErrorLog;
import cn.velnebex.aider.ttpao.page.base.BottomInputActivity;
import cn.velnebex.aider.ttpao.page.launch.PageLauncher;
import cn.velnebex.aider.ttpao.webview.BrowserLayer;

import com.umeng.analytics.MobclickAgent;

import java.io.Serializable;

/**
 * 新闻详细页面
 */
public class GuideDetailPage extends BottomInputActivity {
	/**
	 * Read once in onCreate; 0 when the extra is absent.
	 */
	private long newsId;
	private BrowserLayer browserLayer;

	private MainApp app;
	
	@Override
	protected final void onBroadcastReceived(Context context, Intent intent) {
		super.onBroadcastReceived(context, intent);

		if ("local.USER_STATE_CHANGE_ACTION".equals(intent.getAction())) {
			// reload the content after user login/logout
			browserLayer.reloadContent();
		}
	}
	
	@Override
	public void onClick(View v) {		
		switch (v.getId()) {
		case R.id.first_mixed_btn: {
			finish();
		} break;
		case R.id.second_mixed_btn: {
			MobclickAgent.onEvent(this, "newsdetail_commentbutton");
			PageLauncher.startNewsComment(this, newsId);	
		} break;
		case R.id.third_mixed_btn: {
			// Resetting first means the next onNewIntent shows only the back and comment icons.
			app.setGuideStep(0);
			moveTaskToBack(true);
			MobclickAgent.onEvent(this, "window_enter");
		} break;
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		try {
			// Any exception from the base handler is logged and swallowed, so the activity keeps
			// running.
			super.onConfigurationChanged(newConfig);
		} catch (Exception ex) {
			ErrorLog.logError("onConfigurationChanged error:"+ex.getMessage());
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Built before registerAction runs, so onBroadcastReceived always has a layer to reload.
		browserLayer = new BrowserLayer(this, "guide-detail");
		
		app = MainApp.getInstance();
		// a non-zero guide step also shows the back-to-game button
		if(app.getGuideStep() == 0){
			setHeader(getString(R.string.page_title_newsdetl), browserLayer,
					new int[] { R.drawable.go_back_icon, R.drawable.top_header_comment_selector });	
		} else{
			setHeader(getString(R.string.page_title_newsdetl), browserLayer,
					new int[] { R.drawable.go_back_icon, R.drawable.top_header_comment_selector, R.string.control_back_to_game });	
		}

		Serializable newsIdSer = getIntent().getSerializableExtra("newsId");
		// The extra must be a Long when present, or the cast throws.
		newsId = (newsIdSer == null) ? 0 : (Long) newsIdSer;

		setupSections(4, 4, 0, newsId, 0L);

		registerAction("local.USER_STATE_CHANGE_ACTION");
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes the key, so no options menu opens.
		if (keyCode == KeyEvent.KEYCODE_MENU) { // 屏蔽Menu键
			return true;
		}
		
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// The new intent is stored only when the guide step is 0; newsId is not re-read here in
		// either case.
		if(app.getGuideStep() == 0){
			setHeaderIcons(R.drawable.go_back_icon, R.drawable.top_header_comment_selector);
			setIntent(intent);
		} else{
			setHeaderIcons(R.drawable.go_back_icon, R.drawable.top_header_comment_selector, R.string.control_back_to_game);	
		}
	}

	@Override 
	protected void onResume() {
		super.onResume();
	}
}
