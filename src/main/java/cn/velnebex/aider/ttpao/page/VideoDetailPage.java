/*
 * Plays one video in a CoolPlayer above the bottom-input sections. It prefers a "video_uri"
 * Parcelable and falls back to the "video_src" URL string. A global layout listener keeps the
 * player's height fixed while the soft keyboard is open, and the back key goes to the player
 * before the activity.
 */
package cn.velnebex.aider.ttpao.page;

import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

import cn.velnebex.aider.ttpao.R;
import cn.velnebex.aider.ttpao.media.CoolPlayer;
import cn.velnebex.aider.ttpao.page.base.BottomInputActivity;

import java.io.Serializable;

public class VideoDetailPage extends BottomInputActivity {

	private CoolPlayer player;
	private long videoId;
	private int lastPlayerHeight;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHeader(null, R.layout.main_video_detail, new int[] { R.drawable.go_back_icon });
		player = (CoolPlayer) findViewById(R.id.cool_play);
		player.attachActivity(
				this,
				(int) ((LinearLayout.LayoutParams) player.getLayoutParams()).weight);

		Serializable idtemp = getIntent().getSerializableExtra("videoId");
		// A missing id becomes 0 and is still passed to both the player and setupSections.
		videoId = idtemp == null ? 0 : ((Long) idtemp).longValue();
		Uri uri = (Uri) getIntent().getParcelableExtra("video_uri");
		if (uri != null)
			player.playUri(videoId, getIntent().getStringExtra("videoTitle"),
					uri);
		else
			player.playUrl(videoId, getIntent().getStringExtra("videoTitle"),
					getIntent().getStringExtra("video_src"));

		setupSections(6, 4, 6, videoId, 0);
		// 检查键盘是否打开或者收回
        getContentRoot().getViewTreeObserver()
				.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						// The gap between the whole window and the content root grows when the
						// keyboard takes space; more than 100 pixels is treated as open.
						int heightDiff = getContentRoot().getRootView().getHeight() - getContentRoot().getHeight();

						if (heightDiff > 100) {// 说明键盘是打开
							// If the keyboard squeezed the player, for example from 600 to 300,
							// its height is set back to the 600 that was recorded while the
							// keyboard was closed.
							if (lastPlayerHeight != player.getHeight())
								player.setLayoutParams(new LinearLayout.LayoutParams(
										LinearLayout.LayoutParams.FILL_PARENT,
										lastPlayerHeight));
						} else {
							// While the keyboard is closed the current height is stored as the
							// value to restore later.
							lastPlayerHeight = player.getHeight();
						}

					}
				});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.first_mixed_btn:
			finish();

			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 处理按键事件（如back键）
		return player.handleBackKey(keyCode)
				|| super.onKeyDown(keyCode, event);
	}
}
