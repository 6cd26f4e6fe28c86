/*
 * Lists the playback calls PlayerControls and the host make on a video view, so they can drive
 * CoolVideoView without its surface and layout details.
 */
package cn.velnebex.aider.ttpao.media;

import android.media.MediaPlayer;

/**
 * The video view of a player, as driven by its controls and its owner.
 */
public interface VideoSurface {

    void setOnErrorListener(MediaPlayer.OnErrorListener listener);

    void setOnSuspendListener(CoolVideoView.OnSuspendListener listener);

    /**
     * Starts or resumes playback, at once when prepared, else as soon as it is.
     */
    void startPlay();

    void pausePlayback();

    boolean isVideoPlaying();

    /**
     * True while a prepared stream is open (playing, paused or completed).
     */
    boolean isPlaybackActive();

    /**
     * Both this and getDuration answer in milliseconds; while unprepared, CoolVideoView answers 0
     * and -1.
     */
    int getCurrentPosition();

    int getDuration();

    void seekTo(int msec);
}
