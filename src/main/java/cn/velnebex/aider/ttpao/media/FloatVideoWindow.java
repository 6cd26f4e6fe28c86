/*
 * Keeps one floating video player window over other screens, built by show and removed by dismiss
 * through the static instance. Every control is given onTouch as its listener: moves drag the
 * window, moves on the zoom button resize it at the video's aspect ratio, and a touch without
 * movement is passed to onClick. Closing the player, opening the list or returning to the detail
 * page removes the view and sends the play info and dismiss type in a local broadcast.
 * onOrientationChange shrinks and moves the window to fit the new screen. The mode field lets the
 * layout listener re-fit the buttons only after the window is shown or resized.
 */
package cn.velnebex.aider.ttpao.media;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import cn.velnebex.aider.ttpao.MainApp;
import cn.velnebex.aider.ttpao.R;
import cn.velnebex.aider.ttpao.page.VideoDetailPage;
import cn.velnebex.aider.ttpao.page.launch.PageLauncher;

import com.umeng.analytics.MobclickAgent;

/**
 * 浮动窗口
 * 
 */
public final class FloatVideoWindow implements View.OnClickListener, View.OnTouchListener,
		OrientationWatcher.OrientationCallback {

	/**
	 * Window states stored in mode; only SHOWN and RESIZING make the global layout listener re-fit
	 * the control buttons.
	 */
	private final int MODE_IDLE = 0;
	private final int MODE_SHOWN = 1;
	private final int MODE_RESIZING = 2;
	private final int MODE_DRAGGING = 3;

	private static WindowManager windowManager;
	private static FloatVideoWindow instance;

	private Context context;
	private CoolPlayer player;
	private LinearLayout pauseMask;
	private ImageButton resumeButton, listButton, normalButton;
	// 悬浮窗口布局
	private View rootView;
	// 悬浮窗口布局参数
	private WindowManager.LayoutParams layoutParams;

	private int mode;
	/**
	 * downX and downY hold the raw pointer position at press, used for the drag threshold; lastX
	 * and lastY hold the previous event's position, used for per-move deltas.
	 */
	private float downX, downY, lastX, lastY;
	/**
	 * Set during a gesture once the pointer strays 8 px from the press point, so ACTION_UP skips
	 * the click; reset on every ACTION_UP.
	 */
	private boolean moved;

	private VideoPlayInfo playInfo;

	private FloatVideoWindow(VideoPlayInfo playInfo) {
		context = MainApp.getInstance();
		this.playInfo = playInfo;

		rootView = LayoutInflater.from(context).inflate(R.layout.window_videoplay, null);
		player = (CoolPlayer) rootView.findViewById(R.id.cool_play);
		player.hideTitleBar();
		pauseMask = (LinearLayout) rootView.findViewById(R.id.pause_mask);

		layoutParams = new WindowManager.LayoutParams();
		layoutParams.type = WindowManager.LayoutParams.TYPE_PRIORITY_PHONE;
		layoutParams.format = PixelFormat.RGBA_8888;
		layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
				| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
		// With LEFT and TOP gravity, x and y are pixel offsets from the screen's top-left corner,
		// which the drag and clamp code relies on.
		layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
		layoutParams.x = 5;
		// Starts the window 5 px below the player title bar height.
		layoutParams.y = context.getResources().getDimensionPixelSize(R.dimen.video_player_title_height) + 5;
		DisplayMetrics displayMetrics = new DisplayMetrics();
		if (windowManager == null) {
			windowManager = (WindowManager) MainApp.getInstance().getSystemService(Context.WINDOW_SERVICE);
		}
		windowManager.getDefaultDisplay().getMetrics(displayMetrics);
		// The window width is the screen width divided by 1.3, and the height follows the video's
		// aspect ratio: a 1080 px screen gives 830, and a ratio of 1.6 gives a height of 518.
		layoutParams.width = (int) (displayMetrics.widthPixels / 1.3f);
		layoutParams.height = (int) (layoutParams.width / this.playInfo.aspectRatio);

		// Touch listeners are used instead of click listeners so a single handler can tell drags
		// from taps.
		rootView.setOnTouchListener(this);
		// 控制面板
		resumeButton = (ImageButton) rootView.findViewById(R.id.resume_btn);
		listButton = (ImageButton) rootView.findViewById(R.id.list_btn);
		normalButton = (ImageButton) rootView.findViewById(R.id.normal_btn);
		rootView.findViewById(R.id.close_btn).setOnTouchListener(this);
		rootView.findViewById(R.id.zoom_btn).setOnTouchListener(this);
		listButton.setOnTouchListener(this);
		normalButton.setOnTouchListener(this);
		pauseMask.setOnTouchListener(this);
		resumeButton.setOnTouchListener(this);
		player.setOnTouchListener(this);
		// 播放器初始化
		player.playInfo(this.playInfo);
		player.getControls().hide();
		// Showing the pause mask exposes the resume button, so finished or suspended videos can be
		// restarted from the window.
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer mp) {
				pauseMask.setVisibility(View.VISIBLE);
			}
		});
		player.getVideoView().setOnErrorListener(new MediaPlayer.OnErrorListener() {

			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				Toast.makeText(context, context.getString(R.string.float_video_play_error), Toast.LENGTH_SHORT).show();
				// Returning true marks the error handled after the toast.
				return true;
			}
		});
		player.getVideoView().setOnSuspendListener(new CoolVideoView.OnSuspendListener() {

			@Override
			public void onSuspend(boolean disconnect) {
				pauseMask.setVisibility(View.VISIBLE);
			}
		});

		mode = MODE_SHOWN;
		// Runs after every layout pass, but only a pass that follows showing or resizing adjusts
		// the buttons; it then sets IDLE so the requested relayout does not repeat the work, and
		// dragging (DRAGGING) skips it.
		rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				if (mode == MODE_SHOWN || mode == MODE_RESIZING) {
					LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) resumeButton
							.getLayoutParams();
					// Makes the resume button square from its laid-out height, with a bottom
					// margin of a third of that height.
					layoutParams.width = resumeButton.getHeight();
					layoutParams.bottomMargin = resumeButton.getHeight() / 3;
					layoutParams = (LinearLayout.LayoutParams) listButton.getLayoutParams();
					layoutParams.rightMargin = resumeButton.getHeight() * 4 / 5;
					// A wide list button keeps its icon at the end and a tall one keeps it at the
					// start.
					if (listButton.getWidth() >= listButton.getHeight()) {
						listButton.setScaleType(ImageView.ScaleType.FIT_END);
					} else {
						listButton.setScaleType(ImageView.ScaleType.FIT_START);
					}
					pauseMask.requestLayout();

					mode = MODE_IDLE;
				}
			}
		});
	}

	/**
	 * Returns null while no window exists.
	 */
	public static FloatVideoWindow getInstance() {
		return instance;
	}

	/**
	 * 从控制台隐藏或销毁播放窗口
	 * 
	 * @param dismissType 1=关闭播放器 2=打开视频列表页 3=打开视频详情页
	 */
	private static void dismiss(int dismissType) {
		// Does nothing when no window exists, so repeated calls are harmless.
		if (instance != null) {
			if (windowManager == null) {
				windowManager = (WindowManager) MainApp.getInstance().getSystemService(Context.WINDOW_SERVICE);
			}
			windowManager.removeView(instance.rootView);

			FloatVideoWindow playerWindow = instance;
			Intent intent = new Intent("local.FLOAT_VIDEO_DISMISS_ACTION");
			intent.putExtra("playInfo", playerWindow.playInfo);
			intent.putExtra("dismissType", dismissType);
			LocalBroadcastManager.getInstance(playerWindow.context).sendBroadcast(intent);

			// Clearing the instance makes the next show build a fresh window and add it again.
			instance = null;
		}
	}

	private void resize(int deltaX, int deltaY, int screenWidth) {
		if (deltaX != 0 || deltaY != 0) {
			// A non-positive width falls back to the view's measured width before the delta is
			// applied.
			if (layoutParams.width <= 0) {
				layoutParams.width = rootView.getWidth();
			}
			int width = layoutParams.width + deltaX;
			int height = layoutParams.height + deltaY;
			// A horizontal delta drives the height through the aspect ratio; a purely vertical
			// delta drives the width instead.
			if (deltaX != 0) {
				height = (int) (width / playInfo.aspectRatio);
			} else {
				width = (int) (height * playInfo.aspectRatio);
			}
			// Growing is allowed up to the screen width, and shrinking is allowed down to the
			// screen width divided by 2.2: on a 1080 px screen the floor is about 490, so a width
			// of 480 is rejected and 500 is accepted.
			if (width <= screenWidth && (width >= layoutParams.width //
					|| (width < layoutParams.width && width >= screenWidth / 2.2f))) {
				layoutParams.width = width;
				layoutParams.height = height;
				try {
					// RESIZING makes the layout listener re-fit the buttons to the new size.
					mode = MODE_RESIZING;
					if (windowManager == null) {
						windowManager = (WindowManager) MainApp.getInstance().getSystemService(Context.WINDOW_SERVICE);
					}
					windowManager.updateViewLayout(rootView, layoutParams);
				} catch (Exception e) {
				}
				rootView.requestLayout();
			}
		}
	}

	public static void show(VideoPlayInfo playInfo) {
		if (instance == null) {
			instance = new FloatVideoWindow(playInfo);
			if (windowManager == null) {
				windowManager = (WindowManager) MainApp.getInstance().getSystemService(Context.WINDOW_SERVICE);
			}
			windowManager.addView(instance.rootView, instance.layoutParams);
		} else {
			instance.pauseMask.setVisibility(View.INVISIBLE);
			instance.playInfo = playInfo;

			// 按新视频的宽高比调整窗口高度
			int deltaY = (int) (instance.layoutParams.width / instance.playInfo.aspectRatio)
					- instance.layoutParams.height;
			DisplayMetrics displayMetrics = new DisplayMetrics();
			if (windowManager == null) {
				windowManager = (WindowManager) MainApp.getInstance().getSystemService(Context.WINDOW_SERVICE);
			}
			windowManager.getDefaultDisplay().getMetrics(displayMetrics);
			instance.resize(0, deltaY, displayMetrics.widthPixels);

			instance.player.playInfo(instance.playInfo);
		}

		// Both branches end visible, which is what isShowing checks.
		instance.rootView.setVisibility(View.VISIBLE);
	}

	public static boolean isShowing() {
		return instance != null && instance.rootView.getVisibility() == View.VISIBLE;
	}

	@Override
	public void onOrientationChange(int currentOri) {
		DisplayMetrics displayMetrics = new DisplayMetrics();
		if (windowManager == null) {
			windowManager = (WindowManager) MainApp.getInstance().getSystemService(Context.WINDOW_SERVICE);
		}
		windowManager.getDefaultDisplay().getMetrics(displayMetrics);
		int screenWidth = 0, screenHeight = 0;
		// Derives the screen width from the reported orientation instead of trusting the metrics'
		// current axes: the longer side for landscape, the shorter for portrait.
		if (currentOri == Configuration.ORIENTATION_LANDSCAPE) {
			screenWidth = displayMetrics.widthPixels > displayMetrics.heightPixels ? displayMetrics.widthPixels
					: displayMetrics.heightPixels;
		} else {
			screenWidth = displayMetrics.widthPixels > displayMetrics.heightPixels ? displayMetrics.heightPixels
					: displayMetrics.widthPixels;
		}
		screenHeight = screenWidth == displayMetrics.widthPixels ? displayMetrics.heightPixels
				: displayMetrics.widthPixels;

		// 窗口大小自适应
		if (layoutParams.width > screenWidth) {
			resize(screenWidth - layoutParams.width, 0, screenWidth);
		}
		// 位置自适应
		boolean changed = false;
		// Pulls the window back so its right and bottom edges lie inside the new screen.
		if (layoutParams.x > screenWidth - layoutParams.width) {
			layoutParams.x = screenWidth - layoutParams.width;
			changed = true;
		}
		if (layoutParams.y > screenHeight - layoutParams.height) {
			layoutParams.y = screenHeight - layoutParams.height;
			changed = true;
		}
		// 位置有变化时刷新悬浮窗口
		if (changed) {
			try {
				if (windowManager == null) {
					windowManager = (WindowManager) MainApp.getInstance().getSystemService(Context.WINDOW_SERVICE);
				}
				windowManager.updateViewLayout(rootView, layoutParams);
			} catch (Exception e) {
			}
		}
	}

	@Override
	public void onClick(View v) {
		// The analytics event name records whether the app was in the foreground when the control
		// was used.
		String event = "videodetail_" + (MainApp.getInstance().isAppInFront() ? "intw" : "outw") + "player";
		switch (v.getId()) {
			// 关闭播放器
			case R.id.close_btn:
				dismiss(1);
				MobclickAgent.onEvent(context, event, "close");
				break;
			// 暂停
			case R.id.cool_play:
				// A tap on the video only pauses, never resumes; resuming goes through the resume
				// button on the mask.
				if (player.getVideoView().isVideoPlaying()) {
					player.getVideoView().pausePlayback();
					pauseMask.setVisibility(View.VISIBLE);
					MobclickAgent.onEvent(context, event, "stop");
				}
				break;
			// 播放
			case R.id.resume_btn:
				pauseMask.setVisibility(View.INVISIBLE);
				if (!player.getVideoView().isVideoPlaying()) {
					player.getVideoView().startPlay();
					MobclickAgent.onEvent(context, event, "play");
				}
				break;
			// 打开视频列表
			case R.id.list_btn:
				// Starts the list page before dismissing, so the dismiss broadcast follows the
				// launch.
				PageLauncher.startIndexPage(context, 1, true);
				dismiss(2);
				MobclickAgent.onEvent(context, event, "list");
				break;
			// 切换到普通播放模式
			case R.id.normal_btn:
				// Dismisses first so the broadcast reaches listeners before any detail page is
				// started.
				dismiss(3);
				// The detail page opens only if it is not already the main activity.
				if (!VideoDetailPage.class.equals(MainApp.getInstance().getMainActivityClass())) {
					PageLauncher.startVideoDetail(context, playInfo.videoId, playInfo.title, playInfo.videoUri);
				}
				MobclickAgent.onEvent(context, event, "back");
				break;
		}
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				downX = event.getRawX();
				downY = event.getRawY();
				lastX = downX;
				lastY = downY;
				break;
			case MotionEvent.ACTION_MOVE:
				float x = event.getRawX();
				float y = event.getRawY();
				// Deltas come from the previous event, while the drag threshold is measured from
				// the press point.
				int deltaX = (int) (x - lastX);
				int deltaY = (int) (y - lastY);
				// 移动距离不小于8时视为拖动，抬起时不触发点击
				moved |= Math.abs(x - downX) >= 8 || Math.abs(y - downY) >= 8;
				// 拉伸窗口
				if (view.getId() == R.id.zoom_btn) {
					DisplayMetrics displayMetrics = new DisplayMetrics();
					if (windowManager == null) {
						windowManager = (WindowManager) MainApp.getInstance().getSystemService(Context.WINDOW_SERVICE);
					}
					windowManager.getDefaultDisplay().getMetrics(displayMetrics);
					resize(deltaX, deltaY, displayMetrics.widthPixels);
				} else {
					DisplayMetrics displayMetrics = new DisplayMetrics();
					if (windowManager == null) {
						windowManager = (WindowManager) MainApp.getInstance().getSystemService(Context.WINDOW_SERVICE);
					}
					windowManager.getDefaultDisplay().getMetrics(displayMetrics);
					int newX = layoutParams.x + deltaX;
					int newY = layoutParams.y + deltaY;
					// 是否更改悬浮窗口位置
					boolean changed = false;
					// 新X在屏幕范围内时才移动
					if (deltaX != 0 && newX >= 0 && newX + rootView.getWidth() <= displayMetrics.widthPixels) {
						layoutParams.x = newX;
						changed = true;
					}
					// 新Y在屏幕范围内时才移动
					if (deltaY != 0 && newY >= 0 && newY + rootView.getHeight() <= displayMetrics.heightPixels) {
						layoutParams.y = newY;
						changed = true;
					}

					// 刷新悬浮窗口
					if (changed) {
						try {
							mode = MODE_DRAGGING;
							if (windowManager == null) {
								windowManager = (WindowManager) MainApp.getInstance().getSystemService(
										Context.WINDOW_SERVICE);
							}
							windowManager.updateViewLayout(rootView, layoutParams);
						} catch (Exception e) {
						}
					}
				}

				// The last position advances even when a move is rejected, so movement past an
				// edge is dropped, not stored up.
				lastX = x;
				lastY = y;
				break;
			case MotionEvent.ACTION_UP:
				if (!moved) {
					// A touch without movement counts as a click on the touched view, which
					// onClick handles by its id.
					onClick(view);
				}
				moved = false;
				break;
			default:
		}
		// Returning false leaves the touched view free to handle the event itself as well.
		return false;
	}
}
