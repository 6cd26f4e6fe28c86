/*
 * Two main-thread Runnables drive the panel. progressTask refreshes the times, seek bar and
 * buttons every 500 ms while the panel is visible, and hideTask hides the panel. show restarts
 * both and hide cancels both, and most user actions end in show, so the 3 s countdown starts over.
 * Play actions go through the host: a stream still open is resumed in place, otherwise
 * host.startPlayback opens it again. The seek bar works in thousandths of the duration.
 */
package cn.velnebex.aider.ttpao.media;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.velnebex.aider.ttpao.R;

import java.util.Locale;

/**
 * The control panel of a page player (the main_ctrl part of widget_cool_play): play and pause
 * buttons, position and duration, a seek bar and the floating-window button. It shows when the
 * player is made (so the first-play guide finds the floating-window button laid out) and on a tap,
 * and hides itself 3 s later unless told to keep showing.
 */
public class PlayerControls implements PlayerControlsApi, View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    /**
     * Milliseconds before the panel hides after the last show.
     */
    private static final int HIDE_DELAY = 3000;
    /**
     * Milliseconds between progress refreshes.
     */
    private static final int PROGRESS_INTERVAL = 500;

    private RelativeLayout layout;
    private PlayerHost host;
    private View centerPlayButton;
    private View playButton;
    private View pauseButton;
    private TextView currentTimeText;
    private TextView durationText;
    private SeekBar progressBar;

    /**
     * While this is true, show schedules no hideTask; hide and hideDelayed still work.
     */
    private boolean keepShowing;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable hideTask = new Runnable() {
        @Override
        public void run() {
            hide();
        }
    };

    private final Runnable progressTask = new Runnable() {
        @Override
        public void run() {
            updateProgress();
            // The task reschedules itself only while the panel is visible, so a hidden panel stops
            // polling the video.
            if (layout.getVisibility() == View.VISIBLE) {
                handler.postDelayed(this, PROGRESS_INTERVAL);
            }
        }
    };

    public PlayerControls(Context context, RelativeLayout layout, PlayerHost host) {
        this.layout = layout;
        this.host = host;

        centerPlayButton = layout.findViewById(R.id.center_play);
        playButton = layout.findViewById(R.id.main_play);
        pauseButton = layout.findViewById(R.id.pause);
        currentTimeText = (TextView) layout.findViewById(R.id.time_current);
        durationText = (TextView) layout.findViewById(R.id.time);
        progressBar = (SeekBar) layout.findViewById(R.id.play_progress);

        centerPlayButton.setOnClickListener(this);
        playButton.setOnClickListener(this);
        pauseButton.setOnClickListener(this);
        layout.findViewById(R.id.ftwin).setOnClickListener(this);
        progressBar.setOnSeekBarChangeListener(this);
        // Progress is kept in thousandths, so a position maps onto the bar the same way whatever
        // the video's length.
        progressBar.setMax(1000);
        // taps on the panel itself must not reach the player under it
        layout.setClickable(true);
        show();
    }

    /**
     * Shows the panel and restarts the hide timer.
     */
    private void show() {
        layout.setVisibility(View.VISIBLE);
        // Removed before posting, so repeated calls to show never run two refresh loops.
        handler.removeCallbacks(progressTask);
        handler.post(progressTask);
        handler.removeCallbacks(hideTask);
        if (!keepShowing) {
            handler.postDelayed(hideTask, HIDE_DELAY);
        }
    }

    @Override
    public final void hide() {
        handler.removeCallbacks(hideTask);
        handler.removeCallbacks(progressTask);
        layout.setVisibility(View.GONE);
    }

    public final void hideDelayed(int delay) {
        handler.removeCallbacks(hideTask);
        handler.postDelayed(hideTask, delay);
    }

    /**
     * Shows the panel until stopKeepShowing.
     */
    public final void keepShowing() {
        keepShowing = true;
        show();
    }

    public final void stopKeepShowing() {
        // The hide timer is not restarted here, so the panel stays up until the next show
        // schedules a hide or hide is called.
        keepShowing = false;
    }

    /**
     * A tap on the player: shows or hides the panel. The floating window's player has no panel.
     */
    public final void toggleVisibility() {
        if (!host.hasActivity()) {
            return;
        }
        if (layout.getVisibility() == View.VISIBLE) {
            hide();
        } else {
            show();
        }
    }

    /**
     * Playback ran to its end: the panel shows the play buttons.
     */
    public final void showCompleted() {
        centerPlayButton.setVisibility(View.VISIBLE);
        show();
    }

    /**
     * Playback was cut off: the panel shows the play buttons at the position reached.
     */
    public final void showStopped() {
        // Uses the same panel state as completion; the position shown comes from the next progress
        // refresh.
        showCompleted();
    }

    /**
     * Plays on from where the video stopped, or opens it again when its stream is gone.
     */
    public final void resumePlay() {
        VideoSurface video = host.getVideoView();
        centerPlayButton.setVisibility(View.GONE);
        // A prepared stream, even a completed one, is resumed in place after the other players are
        // paused; otherwise the host reopens the video.
        if (video.isPlaybackActive()) {
            host.stopOtherPlayers();
            video.startPlay();
        } else {
            host.startPlayback();
        }
        // The buttons switch to playing at once, before the next progress refresh reads the real
        // state.
        updateButtons(true);
    }

    /**
     * Playback position in ms.
     */
    public final int getCurrentPosition() {
        return host.getVideoView().getCurrentPosition();
    }

    /**
     * Called on each switch to or from full screen: the panel shows briefly, so the user finds
     * the controls in the new size.
     */
    public final void setFullscreenMode(boolean fullscreen) {
        show();
    }

    private void updateButtons(boolean playing) {
        playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        if (playing) {
            centerPlayButton.setVisibility(View.GONE);
        }
    }

    private void updateProgress() {
        VideoSurface video = host.getVideoView();
        int position = video.getCurrentPosition();
        int duration = video.getDuration();
        currentTimeText.setText(formatTime(position));
        // A negative duration (-1 while unprepared) shows as 00:00.
        durationText.setText(formatTime(Math.max(0, duration)));
        // For example, 30000 of 120000 ms gives 250. The long math keeps 1000 * position from
        // overflowing an int for positions past about 35 minutes.
        progressBar.setProgress(duration > 0 ? (int) (1000L * position / duration) : 0);
        updateButtons(video.isVideoPlaying());
    }

    private static String formatTime(int ms) {
        // Seconds are truncated and minutes are not capped at 60, so 3725000 ms shows as 62:05.
        int seconds = ms / 1000;
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * Moves the video to a floating window that stays over other apps; this player pauses and is
     * covered until the window is closed.
     */
    private void playInFloatWindow() {
        VideoSurface video = host.getVideoView();
        VideoPlayInfo current = host.getPlayInfo();
        // A new instance is filled, so the floating window's copy is separate from this player's
        // play info.
        VideoPlayInfo info = new VideoPlayInfo();
        info.videoId = current.videoId;
        info.title = current.title;
        info.videoUri = current.videoUri;
        info.pageUrl = current.pageUrl;
        info.aspectRatio = current.aspectRatio;
        // Position and playing state are read before pausing, so the window carries on from where
        // this player was and in the same state.
        info.position = video.getCurrentPosition();
        info.playing = video.isVideoPlaying();
        video.pausePlayback();
        hide();

        FloatVideoWindow.show(info);
        host.showHomeGuide();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.center_play:
            case R.id.main_play:
                resumePlay();
                break;
            case R.id.pause:
                host.getVideoView().pausePlayback();
                updateButtons(false);
                break;
            case R.id.ftwin:
                // The floating window is offered only after the first stream has been prepared.
                if (host.isPrepared()) {
                    playInFloatWindow();
                }
                break;
            default:
                break;
        }
        // Any tap on a visible panel restarts the hide countdown. After the floating-window button
        // the panel is already gone, so it stays hidden.
        if (layout.getVisibility() == View.VISIBLE) {
            show();
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only drags by the user seek. The setProgress calls from updateProgress also arrive here,
        // but with fromUser false.
        if (fromUser) {
            int duration = host.getVideoView().getDuration();
            if (duration > 0) {
                // For example, progress 250 on a 120000 ms video seeks to 30000. Before
                // preparation getDuration is -1, so nothing happens.
                host.getVideoView().seekTo((int) ((long) duration * progress / 1000));
            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // The panel stays up while the thumb is held. Releasing it calls show, which starts a new
        // countdown.
        handler.removeCallbacks(hideTask);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        show();
    }
}
