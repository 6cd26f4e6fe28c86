/*
 * A video player view that inflates its own layout, wires a video surface and a controls helper,
 * and plays either a direct URI or a page URL that is first resolved over HTTP. Play and error
 * results go through the handler's two message codes, so view work runs on the handler's looper
 * and stops once the view is detached. Every instance in the process shares static counters and a
 * local broadcast, so starting one player pauses the others and resumes only the sender. After
 * attachActivity binds a hosting activity, orientation changes and the back button switch between
 * a weighted portrait layout and landscape fullscreen. Activity pause and resume save and restore
 * the playback position, and a float-window broadcast and two one-time guide popups coordinate
 * with a floating video window.
 */
package cn.velnebex.aider.ttpao.media;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.velnebex.aider.ttpao.MainApp;
import cn.velnebex.aider.ttpao.R;
import cn.velnebex.aider.ttpao.crash.ErrorLog;
import cn.velnebex.aider.ttpao.io.remote.promise.callback.ApiException;
import cn.velnebex.aider.ttpao.io.remote.promise.callback.ResponseCallback;
import cn.velnebex.aider.ttpao.io.remote.promise.pojo.BaseResponse;
import cn.velnebex.aider.ttpao.io.remote.promise.pojo.ListResponse;
import cn.velnebex.aider.ttpao.io.remote.promise.pojo.VideoItem;
import cn.velnebex.aider.ttpao.io.remote.promise.request.HttpRequest;
import cn.velnebex.aider.ttpao.page.base.BaseActivity;
import cn.velnebex.aider.ttpao.page.launch.PageLauncher;

import com.umeng.analytics.MobclickAgent;

/**
 * Acts as the PlayerHost that the video view and controls call back into, and as the callback of
 * the shared orientation watcher.
 */
public class CoolPlayer extends RelativeLayout implements
        Handler.Callback, View.OnClickListener, PlayerHost, OrientationWatcher.OrientationCallback {
    private View blankMask;
    private ProgressBar loadingBar;
    private TextView titleView;
    private Button floatWindowButton;
    private PlayerControls controls;
    private CoolVideoView videoView;
    /**
     * Current video; playUri and playUrl edit its fields in place, while playInfo(VideoPlayInfo)
     * replaces the whole object.
     */
    private VideoPlayInfo playInfo;
    private PopupWindow homeGuide, floatButtonGuide;
    private LocalBroadcastManager broadcastManager;
    private MediaPlayer.OnCompletionListener completionListener;

    /**
     * prepared is set by the prepared listener; wasPlaying is captured on activity pause; detached
     * is set once the view leaves its window and then blocks every later handler message.
     */
    private boolean prepared, fullscreen, wasPlaying, detached;
    private BaseActivity activity;
    /**
     * -1 means no position was saved; the resume callback restores only values above 0, so a saved
     * 0 also starts from the beginning.
     */
    private int savedPosition = -1;
    /**
     * Layout weight given back to this view when it leaves fullscreen.
     */
    private int portraitWeight;

    private final int playMessage = 1;
    private final int errorMessage = 2;
    /**
     * The handler is bound to the looper of the thread that constructs the view and uses
     * handleMessage below as its callback.
     */
    private final Handler handler = new Handler(this);
    private BroadcastReceiver competeReceiver;

    /**
     * Static state shared by all instances for one compete round: activePlayer holds the sender's
     * video view until the round ends, competeCount counts the answers so far, and instanceCount
     * counts live players.
     */
    private static CoolVideoView activePlayer;
    private static int competeCount, sequenceCounter, instanceCount;
    /**
     * This instance's id in the compete broadcast; sequenceCounter is increased before it is read,
     * so ids start at 1 and no two instances share one.
     */
    private int prioritySeq;

    public CoolPlayer(Context context) {
        super(context);
        initViews();
    }

    public CoolPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public CoolPlayer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews();
    }

    /**
     * NEW_TASK lets a non-activity context start the browser; the catch also covers the case where
     * no app handles the view intent, which shows a toast instead.
     */
    public static void openInBrowser(Context context, String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(context, context.getString(R.string.find_no_browser), Toast.LENGTH_SHORT).show();
        }
    }

    private void initViews() {
        // The layout editor returns here before inflating, so every view field stays null in edit
        // mode.
        if (isInEditMode()) {
            return;
        }

        playInfo = new VideoPlayInfo();

        LayoutInflater.from(getContext()).inflate(R.layout.widget_cool_play, this, true);
        videoView = (CoolVideoView) findViewById(R.id.main_video);
        controls = new PlayerControls(getContext(), (RelativeLayout) findViewById(R.id.main_ctrl), this);
        loadingBar = (ProgressBar) findViewById(R.id.loading_bar);
        titleView = (TextView) findViewById(R.id.play_title);
        blankMask = findViewById(R.id.blank_mask);
        floatWindowButton = (Button) findViewById(R.id.ftwin);

        setBackgroundColor(Color.parseColor("#EE000000"));
        videoView.setPlayerHost(this);
        videoView.setBackgroundColor(Color.parseColor("#CC000000"));
        // Once prepared, the background is cleared so video frames show through. The float-button
        // guide appears only when an activity is attached, no guide was created yet and the guide
        // flag is still unseen.
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                videoView.setBackgroundColor(Color.TRANSPARENT);
                loadingBar.setVisibility(GONE);
                prepared = true;

                if (null != activity && null == floatButtonGuide && MainApp.getInstance().isGuideUnseen(16)) {
                    RelativeLayout guideLayout = (RelativeLayout)
                            activity.getLayoutInflater().inflate(R.layout.float_video_button_guide, null);
                    floatButtonGuide = new PopupWindow(guideLayout, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT, false);
                    floatButtonGuide.showAtLocation(activity.getContentRoot(),
                            Gravity.TOP | Gravity.LEFT, 0, 0);
                    // Keeps the controls on screen so the float button stays visible under the
                    // pointer.
                    controls.keepShowing();

                    View indicator = guideLayout.findViewById(R.id.button_pointer);
                    indicator.setOnClickListener(CoolPlayer.this);
                    guideLayout.setOnClickListener(CoolPlayer.this);

                    // The pointer is placed over the float button using its window coordinates as
                    // margins, and the popup fills the window from its top-left corner. For
                    // example, a button at (600, 40) sized 80 by 80 gives margins 600 and 40 and
                    // an 80 by 80 pointer.
                    int[] location = new int[2];
                    floatWindowButton.getLocationInWindow(location);
                    RelativeLayout.LayoutParams params =
                            (RelativeLayout.LayoutParams) indicator.getLayoutParams();
                    params.setMargins(location[0], location[1], 0, 0);
                    params.width = floatWindowButton.getWidth();
                    params.height = floatWindowButton.getHeight();

                    // Fades from opaque to clear over 700 ms and reverses without end, so one full
                    // blink takes 1400 ms.
                    Animation blinkAnim = new AlphaAnimation(1.0f, 0.0f);
                    blinkAnim.setDuration(700);
                    blinkAnim.setRepeatCount(Animation.INFINITE);
                    blinkAnim.setRepeatMode(Animation.REVERSE);
                    indicator.startAnimation(blinkAnim);
                }
            }
        });

        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Controls show the completed state only with an activity attached, but the
                // external listener is told in either case.
                if (null != activity) {
                    controls.showCompleted();
                }

                if (null != completionListener) {
                    completionListener.onCompletion(mp);
                }
            }
        });

        videoView.setOnSuspendListener(new CoolVideoView.OnSuspendListener() {
            @Override
            public void onSuspend(boolean suspend) {
                // true means the video was suspended and shows the stopped state; false shows the
                // completed state.
                if (suspend) {
                    loadingBar.setVisibility(GONE);
                    controls.showStopped();
                } else {
                    controls.showCompleted();
                }
            }
        });

        setOnClickListener(this);
        blankMask.setOnClickListener(this);
        findViewById(R.id.back_btn).setOnClickListener(this);

        // Counted once per construction; onDetachedFromWindow lowers instanceCount, which the
        // compete round compares against.
        instanceCount++;
        sequenceCounter++;
        prioritySeq = sequenceCounter;

        broadcastManager = LocalBroadcastManager.getInstance(getContext());
        competeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // 0 is the default when the extra is missing, and since ids start at 1 it never
                // matches this player.
                int priority = intent.getIntExtra("priority_seq", 0);

                if (null != activity) {
                    if ("local.FLOAT_VIDEO_DISMISS_ACTION".equals(action)) {
                        int type = intent.getIntExtra("dismissType", 0);
                        // Type 3 jumps to the float window's video: another video finishes this
                        // page before opening the detail page, and the same video only resumes
                        // here when it was playing there and is not playing here.
                        if (type == 3) {
                            VideoPlayInfo jumpInfo = intent.getParcelableExtra("playInfo");
                            if (playInfo.videoId != jumpInfo.videoId) {
                                activity.finish();
                            }
                            PageLauncher.startVideoDetail(MainApp.getInstance(),
                                    jumpInfo.videoId, jumpInfo.title, jumpInfo.videoUri);

                            if (playInfo.videoId == jumpInfo.videoId) {
                                if (jumpInfo.playing && !videoView.isVideoPlaying()) {
                                    controls.resumePlay();
                                }
                            }
                        }

                        // Any float dismissal also closes the home guide and the mask that
                        // showHomeGuide put up.
                        if (null != homeGuide && homeGuide.isShowing()) {
                            homeGuide.dismiss();
                        }

                        blankMask.setVisibility(GONE);
                    }
                }

                // Every player answers the compete broadcast; once all have answered,
                // only the sender keeps playing.
                if ("local.FIRE_MEDIA_PLAYER_COMPETE ".equals(action)) {
                    // Example with players 1, 2 and 3 where player 2 sends: players 1 and 3 pause,
                    // player 2 becomes activePlayer, and after the third answer the count equals
                    // 3, resets to 0 and player 2's view resumes.
                    competeCount++;
                    if (priority != prioritySeq) {
                        videoView.pauseForCompete();
                    } else {
                        activePlayer = videoView;
                    }
                    if (competeCount == instanceCount) {
                        competeCount = 0;
                        if (null != activePlayer) {
                            activePlayer.resumeAfterCompete();
                            activePlayer = null;
                        }
                    }
                }
            }
        };
        // One receiver object is registered under two filters; the single unregisterReceiver call
        // in onDetachedFromWindow removes both.
        broadcastManager.registerReceiver(competeReceiver, new IntentFilter("local.FLOAT_VIDEO_DISMISS_ACTION"));
        broadcastManager.registerReceiver(competeReceiver, new IntentFilter("local.FIRE_MEDIA_PLAYER_COMPETE "));
    }

    /**
     * Resolves the page URL to a playable URI from the first item's src. An empty list posts an
     * error without an exception, which leads to the generic buffering toast.
     */
    private void fetchVideoUrl() {
        HttpRequest request = new HttpRequest();
        request.getParams().setUrl(playInfo.pageUrl);
        request.send(new ResponseCallback<ListResponse<VideoItem>>() {
            @Override
            public void onSuccess(BaseResponse response) {
                ListResponse<VideoItem> res = (ListResponse<VideoItem>) response;
                if (res.list.size() > 0) {
                    playInfo.videoUri = Uri.parse(res.list.get(0).src);
                    handler.sendEmptyMessage(playMessage);
                } else {
                    handler.sendEmptyMessage(errorMessage);
                }
            }

            @Override
            public void onFailure(Exception e) {
                ErrorLog.logError("get video data error:" + e.getMessage());
                // The exception rides along as msg.obj so handleMessage can check for an
                // ApiException status.
                Message msg = handler.obtainMessage();
                msg.what = errorMessage;
                msg.obj = e;
                handler.sendMessage(msg);
            }
        });
    }

    /**
     * Needs an attached activity. The parent must be a LinearLayout, since the layout params are
     * replaced by LinearLayout params that fill the parent with weight 0.
     */
    private void enterFullscreen() {
        if (null != activity) {
            activity.onEnterFullscreen();
            controls.setFullscreenMode(true);

            activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT, 0));
            // Sensor landscape allows both landscape rotations while fullscreen.
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

            floatWindowButton.setVisibility(INVISIBLE);
            // The floating window, if showing, is told of the new orientation so it can adjust
            // too.
            if (FloatVideoWindow.isShowing()) {
                FloatVideoWindow.getInstance().onOrientationChange(Configuration.ORIENTATION_LANDSCAPE);
            }
        }
    }

    private void exitFullscreen() {
        if (null != activity) {
            activity.onExitFullscreen();
            controls.setFullscreenMode(false);

            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            // Restores the weighted portrait height: attachActivity(activity, 2) gives height 0
            // with weight 2 inside the parent LinearLayout.
            setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 0, portraitWeight));
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

            floatWindowButton.setVisibility(VISIBLE);
            if (FloatVideoWindow.isShowing()) {
                FloatVideoWindow.getInstance().onOrientationChange(Configuration.ORIENTATION_PORTRAIT);
            }
        }
    }

    /**
     * Broadcasts the compete request first so other players pause, then stores the URI and posts
     * the play message; pageUrl is left as it was.
     */
    public final void playUri(long videoId, String title, Uri videoUri) {
        Intent intent = new Intent("local.FIRE_MEDIA_PLAYER_COMPETE ");
        intent.putExtra("priority_seq", prioritySeq);
        broadcastManager.sendBroadcast(intent);

        playInfo.videoId = videoId;
        playInfo.title = title;
        playInfo.videoUri = videoUri;
        titleView.setText(playInfo.title);
        handler.sendEmptyMessage(playMessage);
    }

    /**
     * Stores the page URL and resolves it over HTTP; playback starts only when the fetch posts the
     * play message.
     */
    public final void playUrl(long videoId, String title, String videoUrl) {
        Intent intent = new Intent("local.FIRE_MEDIA_PLAYER_COMPETE ");
        intent.putExtra("priority_seq", prioritySeq);
        broadcastManager.sendBroadcast(intent);

        playInfo.videoId = videoId;
        playInfo.title = title;
        playInfo.pageUrl = videoUrl;
        titleView.setText(playInfo.title);
        fetchVideoUrl();
    }

    /**
     * Replaces the whole play info and starts playback directly at its saved position, without
     * going through the handler or its detached check.
     */
    public final void playInfo(VideoPlayInfo videoInfo) {
        Intent intent = new Intent("local.FIRE_MEDIA_PLAYER_COMPETE ");
        intent.putExtra("priority_seq", prioritySeq);
        broadcastManager.sendBroadcast(intent);

        playInfo = videoInfo;
        loadingBar.setVisibility(VISIBLE);
        videoView.setVideoURI(playInfo.videoUri);
        videoView.restorePosition(playInfo.position);
        videoView.startPlay();
    }

    /**
     * Binds the host activity, registers this view with the shared orientation watcher and keeps
     * the screen on. The pause and resume callbacks save and restore the position and playing
     * state across activity pauses.
     */
    public final void attachActivity(BaseActivity baseActivity, int weight) {
        activity = baseActivity;
        portraitWeight = weight;

        OrientationWatcher orientationWatcher = OrientationWatcher.getInstance(activity);
        orientationWatcher.setCallback(this);
        orientationWatcher.enable();
        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        activity.setOnPauseCallback(new BaseActivity.ActivityCallback() {
            @Override
            public void onEvent() {
                wasPlaying = videoView.isVideoPlaying();
                savedPosition = controls.getCurrentPosition();
            }
        });

        activity.setOnResumeCallback(new BaseActivity.ActivityCallback() {
            @Override
            public void onEvent() {
                // Restores the saved position before playing, so playback resumes where it was
                // paused.
                if (savedPosition > 0) {
                    videoView.restorePosition(savedPosition);
                }

                if (wasPlaying) {
                    videoView.startPlay();
                }
            }
        });
    }

    @Override
    public final boolean isPrepared() {
        return prepared;
    }

    /**
     * Returns true only when back is pressed in fullscreen, after leaving fullscreen and recording
     * an analytics event; the caller handles the key otherwise.
     */
    public final boolean handleBackKey(int keyCode) {
        boolean consumed = false;

        if (keyCode == KeyEvent.KEYCODE_BACK && fullscreen) {
            toggleFullscreen();
            MobclickAgent.onEvent(getContext(), "videodetail_fullplayer", "back");
            consumed = true;
        }

        return consumed;
    }

    public final void hideTitleBar() {
        // The title bar is taken to be the direct parent of the title text view.
        View titleBar = (View) titleView.getParent();
        titleBar.setVisibility(GONE);
    }

    @Override
    public final void onOrientationChange(int orientation) {
        // Only acts on a change of state: landscape while already fullscreen, or portrait while
        // not, does nothing.
        if (!fullscreen && orientation == Configuration.ORIENTATION_LANDSCAPE) {
            enterFullscreen();
            fullscreen = true;
        } else if (fullscreen && orientation == Configuration.ORIENTATION_PORTRAIT) {
            exitFullscreen();
            fullscreen = false;
        }
    }

    /**
     * Sends the same compete broadcast as the play methods, without changing what this player
     * plays.
     */
    @Override
    public final void stopOtherPlayers() {
        Intent intent = new Intent("local.FIRE_MEDIA_PLAYER_COMPETE ");
        intent.putExtra("priority_seq", prioritySeq);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * With a known URI, playback goes straight to the play message; otherwise the URI is fetched
     * from the page URL first.
     */
    @Override
    public final void startPlayback() {
        Intent intent = new Intent("local.FIRE_MEDIA_PLAYER_COMPETE ");
        intent.putExtra("priority_seq", prioritySeq);
        broadcastManager.sendBroadcast(intent);

        loadingBar.setVisibility(VISIBLE);
        if (null != playInfo.videoUri) {
            handler.sendEmptyMessage(playMessage);
        } else {
            fetchVideoUrl();
        }
    }

    @Override
    public final PlayerControlsApi getControls() {
        return controls;
    }

    @Override
    public final VideoSurface getVideoView() {
        return videoView;
    }

    @Override
    public final void toggleFullscreen() {
        // Does nothing without an activity, so the fullscreen flag only flips when the layout
        // really changed.
        if (null != activity) {
            if (fullscreen) {
                exitFullscreen();
            } else {
                enterFullscreen();
            }

            fullscreen = !fullscreen;
        }
    }

    @Override
    public final void showHomeGuide() {
        // The mask is shown every time; the popup only while its guide flag is unseen, and this
        // path needs an attached activity.
        blankMask.setVisibility(VISIBLE);

        if (MainApp.getInstance().isGuideUnseen(32)) {
            RelativeLayout guideLayout = (RelativeLayout)
                    activity.getLayoutInflater().inflate(R.layout.float_video_home_guide, null);
            homeGuide = new PopupWindow(guideLayout, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT, false);
            homeGuide.showAtLocation(activity.getContentRoot(),
                    Gravity.TOP | Gravity.LEFT, 0, 0);
            guideLayout.setOnClickListener(this);
            // The guide counts as seen on any dismissal, including the one triggered by the
            // float-dismiss broadcast.
            homeGuide.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    MainApp.getInstance().markGuideShown(32);
                }
            });
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        // A player off its page or window plays nothing that arrives later.
        if (detached) {
            return true;
        }
        // Play sets the stored URI and requests focus before starting; error hides the loading bar
        // and shows the stopped controls.
        switch (msg.what) {
            case playMessage:
                videoView.setVideoURI(playInfo.videoUri);
                requestFocus();
                videoView.startPlay();
                break;
            case errorMessage:
                loadingBar.setVisibility(GONE);
                controls.showStopped();
                // One specific API status shows the server's message and opens the page URL in a
                // browser; every other failure shows the generic buffering toast.
                if (msg.obj instanceof ApiException &&
                        ((ApiException) msg.obj).statusCode == 4000038) {
                    Toast.makeText(getContext(), ((ApiException) msg.obj).getMessage(), Toast.LENGTH_SHORT).show();
                    openInBrowser(getContext(), playInfo.pageUrl);
                } else {
                    Toast.makeText(getContext(), getContext().getString(R.string.video_buffer_failed), Toast.LENGTH_SHORT).show();
                }
                break;
        }

        return true;
    }


    @Override
    public final boolean isFullscreen() {
        return fullscreen;
    }

    @Override
    public final boolean hasActivity() {
        return null != activity;
    }

    @Override
    public final VideoPlayInfo getPlayInfo() {
        return playInfo;
    }

    @Override
    public void onClick(View v) {
        // Read before the switch, since the guide field decides whether a guide tap must dismiss
        // it.
        boolean guideMode = null != floatButtonGuide;

        // Taps on the player itself toggle the controls only while playback is active; otherwise
        // the tap is handled by view id.
        if (v.equals(this) && videoView.isPlaybackActive()) {
            controls.toggleVisibility();
        } else {
            switch (v.getId()) {
                case R.id.button_pointer:
                    // Simulates a tap on the float button, then continues into the guide-dismiss
                    // branch below.
                    findViewById(R.id.ftwin).performClick();
                    // falls through to dismiss the float button guide
                case R.id.vb_guide_layout:
                    if (guideMode) {
                        controls.stopKeepShowing();
                        controls.hideDelayed(1000);
                        floatButtonGuide.dismiss();
                        MainApp.getInstance().markGuideShown(16);
                    }
                    break;
                case R.id.back_btn:
                    if (fullscreen) {
                        toggleFullscreen();
                        MobclickAgent.onEvent(getContext(), "videodetail_fullplayer", "back");
                    } else {
                        if (null != activity) {
                            activity.finish();
                        }
                    }
                    break;
                case R.id.vh_guide_layout:
                    if (null != homeGuide) {
                        homeGuide.dismiss();
                    }
                    break;
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Orientation events go to the floating window if it is showing; otherwise the shared
        // watcher is disabled once no player is left.
        instanceCount--;
        if (null != activity && FloatVideoWindow.isShowing()) {
            OrientationWatcher.getInstance(activity).setCallback(FloatVideoWindow.getInstance());
        } else if (instanceCount == 0) {
            OrientationWatcher.getInstance(getContext()).disable();
        }

        if (null != competeReceiver) {
            broadcastManager.unregisterReceiver(competeReceiver);
        }
        // The page or window is gone: a video still loading is released, so it neither plays
        // nor shows a guide over a closed page.
        detached = true;
        videoView.setVideoURI(null);
    }

    /**
     * Holds one extra completion listener, called after the controls update; a later call replaces
     * it and null removes it.
     */
    public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
        completionListener = listener;
    }
}
