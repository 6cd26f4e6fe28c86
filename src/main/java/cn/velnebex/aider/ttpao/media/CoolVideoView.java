/*
 * Wraps a single MediaPlayer and drives it from a few flags rather than from the player's own
 * state. setVideoURI, or startPlay after a release, opens a player through openVideo.
 * preparedListener then applies any pending seek and any pending start; until that point startPlay
 * and restorePosition only record what to do. Errors and surface loss both go through release,
 * which nulls the player and clears prepared, so every call into mediaPlayer is guarded by
 * prepared or a null check. Position and playing state are copied into the host's VideoPlayInfo on
 * each start, pause, completion and error.
 */
package cn.velnebex.aider.ttpao.media;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import cn.velnebex.aider.ttpao.R;
import cn.velnebex.aider.ttpao.crash.ErrorLog;

/**
 * Plays a video through android.media.MediaPlayer on this surface, keeping the video's aspect
 * ratio. The stream is opened when a URI is set; the picture is attached whenever the surface
 * exists. When the surface goes away the player is released (suspended) and opened again at the
 * same position once the surface is back.
 */
public class CoolVideoView extends SurfaceView implements VideoSurface, SurfaceHolder.Callback {

    /**
     * Null when nothing is open. Only release sets it back to null, and openVideo always calls
     * release first, so at most one player exists at a time.
     */
    private MediaPlayer mediaPlayer;
    private SurfaceHolder surfaceHolder;
    private Uri uri;
    private PlayerHost playerHost;

    /**
     * True only between onPrepared and the next release. It guards every call into mediaPlayer
     * that needs a prepared player.
     */
    private boolean prepared;
    /**
     * Set by startPlay while preparation is still running. It is consumed in onPrepared and
     * cleared by pausePlayback and by errors.
     */
    private boolean startWhenPrepared;
    /**
     * Set only by pauseForCompete, so resumeAfterCompete restarts just the views that were playing
     * or about to play.
     */
    private boolean pausedForCompete;
    /**
     * True after surfaceDestroyed released a prepared player; surfaceCreated uses it to open that
     * player again.
     */
    private boolean suspended;
    // position to seek to once prepared, 0 for none
    private int seekWhenPrepared;
    /**
     * The last non-zero size the player reported. While it is still 0, onMeasure skips its
     * aspect-ratio fitting.
     */
    private int videoWidth, videoHeight;

    /**
     * These are outside listeners. The private listeners below call them only after this view has
     * updated its own state.
     */
    private MediaPlayer.OnPreparedListener onPreparedListener;
    private MediaPlayer.OnCompletionListener onCompletionListener;
    private MediaPlayer.OnErrorListener onErrorListener;
    private OnSuspendListener onSuspendListener;

    public CoolVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
    }

    public void setPlayerHost(PlayerHost host) {
        playerHost = host;
    }

    public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
        onPreparedListener = listener;
    }

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
        onCompletionListener = listener;
    }

    @Override
    public void setOnErrorListener(MediaPlayer.OnErrorListener listener) {
        onErrorListener = listener;
    }

    @Override
    public void setOnSuspendListener(OnSuspendListener listener) {
        onSuspendListener = listener;
    }

    /**
     * Opens uri from its start; a player already open is released first.
     */
    public void setVideoURI(Uri uri) {
        this.uri = uri;
        // Clears what the previous video left behind, so the new one neither seeks, starts nor
        // waits to reopen on its own.
        seekWhenPrepared = 0;
        startWhenPrepared = false;
        suspended = false;
        openVideo();
        requestLayout();
        invalidate();
    }

    private void openVideo() {
        // Releasing first means a previous player is never left open alongside the new one.
        release();
        // A null uri leaves the view with no player at all.
        if (uri == null) {
            return;
        }
        MediaPlayer player = new MediaPlayer();
        mediaPlayer = player;
        player.setOnPreparedListener(preparedListener);
        player.setOnVideoSizeChangedListener(sizeChangedListener);
        player.setOnCompletionListener(completionListener);
        player.setOnErrorListener(errorListener);
        try {
            player.setDataSource(getContext(), uri);
            // The surface may not exist yet; in that case surfaceCreated attaches the player
            // later.
            if (surfaceHolder != null) {
                player.setDisplay(surfaceHolder);
            }
            player.setScreenOnWhilePlaying(true);
            // Preparation is asynchronous, so preparedListener, not this method, is what marks the
            // player ready.
            player.prepareAsync();
        } catch (Exception e) {
            ErrorLog.logError("unable to open video " + uri + ": " + e.getMessage());
            // A failed open goes through the same path as a playback error, which also releases
            // the player just created.
            errorListener.onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    private void release() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        prepared = false;
    }

    private final MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            // Set before the outside listener runs, so that listener can already query position
            // and duration.
            prepared = true;
            updateVideoSize(mp.getVideoWidth(), mp.getVideoHeight());
            if (onPreparedListener != null) {
                onPreparedListener.onPrepared(mp);
            }
            // The seek runs before the start, so playback resumes at the kept position, e.g. 42000
            // ms taken in surfaceDestroyed, rather than at 0.
            if (seekWhenPrepared > 0) {
                mp.seekTo(seekWhenPrepared);
                seekWhenPrepared = 0;
            }
            if (startWhenPrepared) {
                startWhenPrepared = false;
                startPlay();
            }
        }
    };

    private final MediaPlayer.OnVideoSizeChangedListener sizeChangedListener = new MediaPlayer.OnVideoSizeChangedListener() {
        @Override
        public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
            updateVideoSize(width, height);
        }
    };

    private final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            // Records the end position and playing = false. prepared stays true, so the stream can
            // be played again without reopening.
            updatePlayInfo(false);
            if (onCompletionListener != null) {
                onCompletionListener.onCompletion(mp);
            }
        }
    };

    /**
     * Releases the broken player, lets the error listener report it (a toast when none handles
     * it) and tells the suspend listener that playback was cut off.
     */
    private final MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            ErrorLog.logError("video error " + what + "/" + extra + " for " + uri);
            // Cleared so that a player opened later does not start without a new startPlay call.
            startWhenPrepared = false;
            release();
            // This runs after release, so prepared is false and the last recorded position is left
            // as it was.
            updatePlayInfo(false);
            boolean handled = onErrorListener != null && onErrorListener.onError(mp, what, extra);
            if (!handled) {
                Toast.makeText(getContext(), getContext().getString(R.string.VideoView_error_text_unknown), Toast.LENGTH_SHORT).show();
            }
            if (onSuspendListener != null) {
                onSuspendListener.onSuspend(true);
            }
            // Returning true tells MediaPlayer the error was handled, so it does not go on to call
            // the completion listener.
            return true;
        }
    };

    private void updateVideoSize(int width, int height) {
        // A 0 width or height means no size is known yet. Ignoring it keeps the last size.
        if (width > 0 && height > 0) {
            videoWidth = width;
            videoHeight = height;
            if (playerHost != null) {
                // For example, 1280x720 gives 1.777..., which replaces the 16/9 default.
                playerHost.getPlayInfo().aspectRatio = width / (float) height;
            }
            requestLayout();
        }
    }

    /**
     * Keeps the host's play info in step with the player.
     */
    private void updatePlayInfo(boolean playing) {
        if (playerHost != null) {
            VideoPlayInfo info = playerHost.getPlayInfo();
            info.playing = playing;
            // The position is read only while prepared; after a release, the position recorded
            // last is kept.
            if (prepared) {
                info.position = mediaPlayer.getCurrentPosition();
            }
        }
    }

    @Override
    public void startPlay() {
        if (prepared) {
            mediaPlayer.start();
            updatePlayInfo(true);
        } else {
            // The start is recorded for onPrepared. If the player was released but a uri remains,
            // the video is opened again, and any pending seek still applies.
            startWhenPrepared = true;
            if (mediaPlayer == null && uri != null) {
                openVideo();
            }
        }
    }

    @Override
    public void pausePlayback() {
        // A pending start is cancelled as well, so pausing during preparation keeps the video
        // paused once it is ready.
        startWhenPrepared = false;
        if (prepared && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
        updatePlayInfo(false);
    }

    @Override
    public boolean isVideoPlaying() {
        return prepared && mediaPlayer.isPlaying();
    }

    @Override
    public boolean isPlaybackActive() {
        // This stays true while paused and after completion; only release clears it.
        return prepared;
    }

    /**
     * Seeks to msec now, or once the stream is prepared.
     */
    public void restorePosition(int msec) {
        if (prepared) {
            mediaPlayer.seekTo(msec);
        } else {
            // Replaces any earlier pending seek. Because 0 means none, asking for the very start
            // before preparation does nothing.
            seekWhenPrepared = msec;
        }
    }

    /**
     * Pauses because another player started; resumeAfterCompete plays again.
     */
    public void pauseForCompete() {
        // A view still preparing with a pending start counts as playing here, so it is resumed
        // later too.
        if (isVideoPlaying() || startWhenPrepared) {
            pausePlayback();
            pausedForCompete = true;
        }
    }

    /**
     * Plays again if pauseForCompete paused this view.
     */
    public void resumeAfterCompete() {
        if (pausedForCompete) {
            pausedForCompete = false;
            startPlay();
        }
    }

    @Override
    public int getCurrentPosition() {
        // Returns 0 for the position and -1 for the duration while unprepared. PlayerControls
        // shows -1 as 00:00 and skips seeking on it.
        return prepared ? mediaPlayer.getCurrentPosition() : 0;
    }

    @Override
    public int getDuration() {
        return prepared ? mediaPlayer.getDuration() : -1;
    }

    @Override
    public void seekTo(int msec) {
        restorePosition(msec);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // getDefaultSize uses the video size only for an UNSPECIFIED spec; otherwise it takes the
        // size from the parent's spec.
        int width = getDefaultSize(videoWidth, widthMeasureSpec);
        int height = getDefaultSize(videoHeight, heightMeasureSpec);
        // Shrinks one side so the view has the video's aspect ratio.
        if (videoWidth > 0 && videoHeight > 0) {
            // The ratios are compared by cross-multiplying ints. A 1280x720 video in a 1080x1080
            // box gives 1280*1080 > 1080*720, so height becomes 1080*720/1280 = 607.
            if (videoWidth * height > width * videoHeight) {
                height = width * videoHeight / videoWidth;
            } else if (videoWidth * height < width * videoHeight) {
                width = height * videoWidth / videoHeight;
            }
        }
        setMeasuredDimension(width, height);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceHolder = holder;
        // A player opened before the surface existed gets its display here.
        if (mediaPlayer != null) {
            mediaPlayer.setDisplay(holder);
        } else if (suspended) {
            // Opened again where it stopped, without playing.
            suspended = false;
            openVideo();
            if (onSuspendListener != null) {
                onSuspendListener.onSuspend(false);
            }
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceHolder = null;
        if (prepared) {
            // A player cannot keep its picture without the surface: it is released here and the
            // position kept for surfaceCreated.
            pausePlayback();
            // Read before release, because release nulls the player; onPrepared seeks back to this
            // position after surfaceCreated reopens the video.
            seekWhenPrepared = mediaPlayer.getCurrentPosition();
            suspended = true;
            release();
            if (onSuspendListener != null) {
                onSuspendListener.onSuspend(true);
            }
        } else if (mediaPlayer != null) {
            // An unprepared player is kept and only detached. surfaceCreated attaches it again,
            // since suspended stays false.
            mediaPlayer.setDisplay(null);
        }
    }

    /**
     * Told when playback stops other than by completing: true when it was cut off (an error or the
     * surface going away), false when the video has been opened again and waits to be played.
     */
    public interface OnSuspendListener {
        void onSuspend(boolean suspend);
    }
}
