/*
 * Main screen: a flipper whose children are the news area (0), a second web section (1), the forum
 * (2), and the my-home section for logged-in (3) or logged-out (4) users, switched by a bottom
 * radio menu that also changes the header. Local broadcasts refresh the game list, login state,
 * the forum category after a post, and the unread reply and comment red dots, which are also
 * restored from preferences. On creation it may start a game platform sync and an upgrade check,
 * each throttled by a stored timestamp. Scrolling the forum down hides the bottom menu, and a
 * timer posts message 1 to the handler to slide it back in.
 */
package cn.velnebex.aider.ttpao.page;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import cn.velnebex.aider.ttpao.MainApp;
import cn.velnebex.aider.ttpao.R;
import cn.velnebex.aider.ttpao.crash.ErrorLog;
import cn.velnebex.aider.ttpao.io.file.FileUtils;
import cn.velnebex.aider.ttpao.io.remote.promise.request.UpgradeRequest;
import cn.velnebex.aider.ttpao.io.remote.promise.callback.ResponseCallback;
import cn.velnebex.aider.ttpao.io.remote.promise.pojo.BaseResponse;
import cn.velnebex.aider.ttpao.io.remote.promise.pojo.UpgradePojo;
import cn.velnebex.aider.ttpao.page.base.BaseActivity;
import cn.velnebex.aider.ttpao.page.base.BaseView;
import cn.velnebex.aider.ttpao.page.section.ForumSection;
import cn.velnebex.aider.ttpao.page.section.MyHomeSection;
import cn.velnebex.aider.ttpao.page.section.NewsAreaSection;
import cn.velnebex.aider.ttpao.ui.widget.ModViewFlipper;
import cn.velnebex.aider.ttpao.ui.widget.ScaleRadioButton;
import cn.velnebex.aider.ttpao.webview.BaseWebView;

import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.Serializable;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 首页
 */
public class IndexPage extends BaseActivity {
	/**
	 * Two back presses at most 2000 ms apart quit the app.
	 */
	private final int backPressIntervalMs = 2000;

	/**
	 * 120,000 ms between game platform syncs.
	 */
	private final int gameSyncIntervalMs = 2 * 60 * 1000;

	RadioGroup bottomMenu;

	private ModViewFlipper contentFlipper;

	private ScaleRadioButton myHomeRadio;

	private RadioButton forumRadio;
	
	/**
	 * Menu index 0 to 3; for index 3 the flipper shows child 3 or 4 depending on login.
	 */
	private int currentTab;

	/**
	 * Bit i is set once flipper child i has been shown and told to load its content.
	 */
	private int loadedChildren;

	/**
	 * Starts at 0, so the first back press is always outside the window and only shows the toast.
	 */
	private long lastBackPressTime;

	private MainApp app;

	private Animation slideInAnim;
	Animation slideOutAnim;
	
	/**
	 * Timer tasks run off the UI thread, so the task posts a message to the handler instead of
	 * touching views.
	 */
	Timer menuTimer;
	TimerTask showMenuTask;

	/**
	 * Y offset where the current downward scroll run began, reset on each upward move or menu
	 * hide.
	 */
	int lastScrollY;

	@Override
	protected final void onBroadcastReceived(Context context, Intent intent) {
		super.onBroadcastReceived(context, intent);
		String brdcActName = intent.getAction();

		if (brdcActName.equals("local.LOCAL_APP_ADD_REMOVE_ACTION")
				|| brdcActName.equals("local.GAME_PKG_SYNC_END_ACTION")
				|| brdcActName.equals("local.START_INSTALLED_GAME_ACTION")) {
			
			((NewsAreaSection) contentFlipper.getChildAt(0)).refreshGameList();
		} else if (brdcActName.equals("local.USER_STATE_CHANGE_ACTION")) {
			refreshMyHomeState(true);
		} else if (brdcActName.equals("local.POST_EDIT_END_ACTION")) {
			// performClick goes through onClick, so the forum tab is selected before the category;
			// a missing "type" extra selects 0.
			forumRadio.performClick();

			ForumSection forumSection = (ForumSection) contentFlipper
					.getChildAt(2);
			forumSection.selectCategory(intent.getIntExtra("type", 0));
		} else {
			// Every other registered action lands here and works on the my-home section at child
			// 3.
			MyHomeSection myHome = (MyHomeSection) contentFlipper
					.getChildAt(3);
			
			if (brdcActName.equals("local.NEW_REPLY_ARRIVAL_ACTION") || brdcActName.equals("local.NEW_COMMENT_ARRIVAL_ACTION")) {
				myHomeRadio.setRedDotStyle(1);
				
				if (brdcActName.equals("local.NEW_REPLY_ARRIVAL_ACTION")) {
					myHome.showReplyDot();
				}

				if (brdcActName.equals("local.NEW_COMMENT_ARRIVAL_ACTION")) {
					myHome.showCommentDot();
				}
			}

			if (brdcActName.equals("local.NEW_REPLY_READ_ACTION")) {
				// Removing the stored count keeps refreshRedDots from showing the dot again.
				app.getPrefs().edit().remove("pref_unread_poster_count").commit();
				
				myHome.clearReplyDot();
			}

			if (brdcActName.equals("local.NEW_COMMENT_READ_ACTION")) {
				app.getPrefs().edit().remove("pref_unread_comment_count").commit();
				
				myHome.clearCommentDot();
			}

			// The tab dot is cleared only when the section reports no unread item of either kind.
			if (myHome.hasNoUnread()) {
				myHomeRadio.setRedDotStyle(0);
			}
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
			// Message 1 comes only from the scroll timer task.
			case 1: {
				bottomMenu.startAnimation(slideInAnim);
				bottomMenu.setVisibility(View.VISIBLE);
				return true;
			}
			default: {
				return false;
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.second_mixed_btn: {
			// The second header button's action depends on the current tab: settings, new post, or
			// search.
			if (currentTab == 3) { // 设置
				MobclickAgent.onEvent(this, "login_setting");
				
				Intent settingIntent = new Intent(this, SettingPage.class);
				settingIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(settingIntent);
			} else if (currentTab == 2) { // 论坛 - 发贴
				MobclickAgent.onEvent(this, "forum_post");
				
				Intent postEditIntent = new Intent(this, PostEditPage.class);
				postEditIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(postEditIntent);
			} else { // 搜索
				MobclickAgent.onEvent(this, "index_search");
				
				Intent searchIntent = new Intent(this, SearchPage.class);
				searchIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(searchIntent);
			}
		} break;
		case R.id.news_bottom_radio: {
			MobclickAgent.onEvent(this, "menu_index");
			// false, because the tapped radio button is already checked.
			selectTab(0, false);
		} break;
		case R.id.video_bottom_radio: {
			MobclickAgent.onEvent(this, "menu_video");
			selectTab(1, false);
		} break;
		case R.id.forum_bottom_radio: {
			MobclickAgent.onEvent(this, "menu_forum");
			selectTab(2, false);
		} break;
		case R.id.myhome_bottom_radio: {
			MobclickAgent.onEvent(this, "menu_home");
			selectTab(3, false);
		} break;
		case R.id.top_title_text: {
			// Only the forum tab's title, with its drop-down arrow, opens the category menu.
			if (currentTab == 2) {
				ForumSection forumSection = (ForumSection) contentFlipper.getChildAt(2);
				forumSection.refreshForum();
			}
		} break;
		default: {
		}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		app = MainApp.getInstance();
		
		// Enabled for this activity's lifetime and disabled again in onDestroy.
		app.setFloatCircleEnabled(true);

		setHeader(MainApp.getInstance().getResources().getString(R.string.app_name), R.layout.main_index,
				new int[] { R.drawable.other_search_icon });

		contentFlipper = (ModViewFlipper) findViewById(R.id.content_flipper);
		bottomMenu = (RadioGroup) findViewById(R.id.bottom_menu_layout);
		findViewById(R.id.news_bottom_radio).setOnClickListener(this);
		findViewById(R.id.video_bottom_radio).setOnClickListener(this);
		forumRadio = (RadioButton) findViewById(R.id.forum_bottom_radio);
		forumRadio.setOnClickListener(this);
		myHomeRadio = (ScaleRadioButton) findViewById(R.id.myhome_bottom_radio);
		myHomeRadio.setOnClickListener(this);

		// register broadcast
		registerAction("local.USER_STATE_CHANGE_ACTION");
		registerAction("local.NEW_REPLY_ARRIVAL_ACTION");
		registerAction("local.NEW_COMMENT_ARRIVAL_ACTION");
		registerAction("local.NEW_REPLY_READ_ACTION");
		registerAction("local.NEW_COMMENT_READ_ACTION");
		registerAction("local.POST_EDIT_END_ACTION");
		registerAction("local.LOCAL_APP_ADD_REMOVE_ACTION");
		registerAction("local.GAME_PKG_SYNC_END_ACTION");
		registerAction("local.START_INSTALLED_GAME_ACTION");

		ForumSection forumSection = (ForumSection) contentFlipper.getChildAt(2);
		Serializable tabIdxSer = getIntent().getSerializableExtra("index_tab_idx");
		int tabIdx = (tabIdxSer == null) ? 0 : ((Integer) tabIdxSer);
		// With true, the radio button is checked, and tab 0 skips setDisplayedChild.
		selectTab(tabIdx, true);

		menuTimer = new Timer();
		slideInAnim = AnimationUtils.loadAnimation(this, R.anim.bottom_menu_slide_in);
		slideOutAnim = AnimationUtils.loadAnimation(this, R.anim.bottom_menu_slide_out);

		forumSection.setOnVerticalScrolledListener(new BaseWebView.OnScrollListener() {
			@Override
			public void onScrolled(int curY, int oldY) {
				if (oldY > curY) { // scroll up
					lastScrollY = curY;
				} else if (curY > oldY) { // scroll down
					// E.g. lastScrollY 100 and curY 115 give 15, which hides the menu and moves
					// the baseline to 115; curY 108 would give 8 and return without rescheduling.
					final int incrementalDiff = curY - lastScrollY;

					final int hideBtmMenuNetDiff = 10;
					if (incrementalDiff > hideBtmMenuNetDiff) {
						if (bottomMenu.getVisibility() == View.VISIBLE) {
							bottomMenu.startAnimation(slideOutAnim);
							bottomMenu.setVisibility(View.INVISIBLE);
						}
						
						lastScrollY = curY;
					} else {
						return;
					}
					
					// Cancelling the pending task means the menu reappears only 1500 ms after the
					// latest hiding step.
					if (showMenuTask != null) {
						showMenuTask.cancel();
					}
					
					// show the bottom menu again after a pause in scrolling
					showMenuTask = new TimerTask() {
						@Override
						public void run() {
							Message message = new Message();
							message.what = 1;
							handler.sendMessage(message);
						}
					};
					menuTimer.schedule(showMenuTask, 1500);
				}
			}
		});

		final SharedPreferences preferences = app.getPrefs();

		// Default -1 when no sync time is stored, so the elapsed time is large and a sync starts.
		long lastUpdateGameTime = preferences.getLong("pref_last_upgame_time", -1);
		// 同步游戏平台数据
		if (!app.isGamePkgSyncing()) {
			boolean canUpdate = (System.currentTimeMillis() - lastUpdateGameTime) > gameSyncIntervalMs;
			
			if (canUpdate) {
				app.syncGamePlatformInfo();
			}
		}

		// 升级包
		final long lastUpdateTime = preferences.getLong("pref_last_update_time", 0);
		final int checkUpgradeInterval = getResources().getInteger(R.integer.check_upgrade_interval);

		// The resource interval is in hours, e.g. 24 gives 86,400,000 ms.
		if ((System.currentTimeMillis() - lastUpdateTime) > checkUpgradeInterval * 60 * 60 * 1000) {
			new UpgradeRequest().send(new ResponseCallback<UpgradePojo>() {

				@Override
				public final void onSuccess(BaseResponse response) {
					UpgradePojo data = (UpgradePojo) response;
					
					final Intent upgradeIntent = new Intent("local.UPGRADE_APP_ACTION");
					upgradeIntent.putExtra("upgradePojo", data);

					if (data.existNew == 1) {
						// A forced upgrade leaves the timestamp untouched, so the check repeats on
						// every creation of this page.
						if (data.isForce == 0) { // 发送升级提示后，只有在非强制更新的前提下才更新引用时间戳
							preferences.edit().putLong("pref_last_update_time", System.currentTimeMillis()).commit();
						}
						
						// The upgrade broadcast is sent only when existNew is 1.
						LocalBroadcastManager.getInstance(IndexPage.this).sendBroadcast(upgradeIntent);
					}
				}

				@Override
				public final void onFailure(Exception exception) {
					ErrorLog.logError("upgrade package server error:" + exception.getMessage());
				}
			});
		}

		// Restores the red dots from stored unread counts after the sections exist.
		refreshRedDots();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		app.setFloatCircleEnabled(false);
		// Cancelling the timer drops any pending menu-show task.
		menuTimer.cancel();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			long now = System.currentTimeMillis();
			// E.g. presses at 0 ms and 1500 ms quit; presses at 0 ms and 2500 ms show the toast
			// again, and the window restarts from the second press.
			if (now - lastBackPressTime <= backPressIntervalMs) {
				// Deletes the ".dir" directory beside the app's files directory before quitting.
				FileUtils.deleteDirectory(getFilesDir().getParent() + File.separator + ".dir");
				finish();
			} else {
				Toast.makeText(this, getText(R.string.state_press_once_to_quit), Toast.LENGTH_SHORT).show();
			}
			
			lastBackPressTime = now;
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_MENU) { // 屏蔽Menu键
			return true;
		}
		
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);

		int prevIdx = currentTab;
		Serializable tabIdxSer = getIntent().getSerializableExtra("index_tab_idx");
		// A missing extra keeps the current tab.
		int tabIdx = (tabIdxSer == null) ? prevIdx : ((Integer) tabIdxSer);

		selectTab(tabIdx, false);
		// The radio group's child order matches the tab index.
		bottomMenu.check(bottomMenu.getChildAt(currentTab).getId());
	}
	
	// 显示红点
	private void refreshRedDots() {
		// Only sets dots for a positive stored count and never clears them; logged-out users get
		// none.
		if (app.isLoggedIn()) {
			MyHomeSection myHome = (MyHomeSection) contentFlipper.getChildAt(3);
			if (app.getPrefs().getInt("pref_unread_poster_count", 0) > 0) {
				myHomeRadio.setRedDotStyle(1);
				myHome.showReplyDot();
			}
			
			if (app.getPrefs().getInt("pref_unread_comment_count", 0) > 0) {
				myHomeRadio.setRedDotStyle(1);
				myHome.showCommentDot();
			}
		}
	}
	
	// 主tab切换
	private void selectTab(int idx, boolean clickRadioGroup) {
		// Header and flipper follow idx; tab 3 leaves the flipper choice to refreshMyHomeState.
		currentTab = idx;
		
		if (currentTab != 3) {
			// Called with true for tab 0, the flipper is left unchanged.
			if (!clickRadioGroup || currentTab != 0) {
				contentFlipper.setDisplayedChild(currentTab);
			}
		}

		if (clickRadioGroup) {
			bottomMenu.check(bottomMenu.getChildAt(idx).getId());
		}

		switch (currentTab) {
			case 0:
				setHeaderIcons(-1, R.drawable.other_search_icon);
				setHeaderTitle(MainApp.getInstance().getResources().getString(R.string.app_name));
				setSecondButtonVisible(false);
				break;
			case 1:
				setHeaderIcons(-1, -1);
				setHeaderTitle(MainApp.getInstance().getResources().getString(R.string.page_title_video));
				setSecondButtonVisible(false);
				break;
			case 2:
				setHeaderIcons(-1, R.string.control_post);
				ForumSection forumSection = (ForumSection) contentFlipper.getChildAt(2);
				setHeaderTitle(forumSection.getCurrentCategory());
				setSecondButtonVisible(true);
				break;
			case 3:
				setHeaderIcons(-1, R.string.page_title_setting);
				setHeaderTitle(MainApp.getInstance().getResources().getString(R.string.page_title_me));
				setSecondButtonVisible(false);
				
				refreshMyHomeState(false);
				break;
		} 

		// A section loads its content the first time it is shown. Posted, so that on the call from
		// onCreate the forum's scroll listener is set before ForumSection.initContent runs.
		final int shownChild = contentFlipper.getDisplayedChild();
		// One bit per child, e.g. showing child 4 sets bit 16, so each child's initContent runs at
		// most once per activity.
		if ((loadedChildren & (1 << shownChild)) == 0) {
			loadedChildren |= 1 << shownChild;
			handler.post(new Runnable() {
				@Override
				public void run() {
					((BaseView) contentFlipper.getChildAt(shownChild)).initContent();
				}
			});
		}
	}

	/**
	 * forceReload is true only from the user-state broadcast, which reloads the section and
	 * restores dots.
	 */
	private void refreshMyHomeState(boolean forceReload) {
		int viewId;

		if (app.isLoggedIn()) {
			if (forceReload) {
				MyHomeSection myHome = (MyHomeSection) contentFlipper.getChildAt(3);
				myHome.reloadState();
				
				refreshRedDots();
			}
			
			viewId = 3;
		} else {
			// Logged-out users get no dot on the my-home tab.
			myHomeRadio.setRedDotStyle(0);
			viewId = 4;
		}

		// Child 3 is the logged-in section and child 4 the logged-out one; the flipper changes
		// only while that tab is shown.
		if (currentTab == 3) {
			contentFlipper.setDisplayedChild(viewId);
		}
	}

	public final void setNewsAdId(long newAdId) {
		// Passes the id to the news area section at child 0.
		NewsAreaSection child = (NewsAreaSection) contentFlipper.getChildAt(0);
		child.setAdId(newAdId);
	}
}
