/*
 * Gives a PlayerControls its only way to reach the video view, the shared play info and the other
 * players; the controls keep no video state of their own.
 */
package cn.velnebex.aider.ttpao.media;

/**
 * The player that owns a PlayerControls and a CoolVideoView.
 */
public interface PlayerHost {

    /**
     * True once the first stream has been prepared.
     */
    boolean isPrepared();

    /**
     * Pauses every other player.
     */
    void stopOtherPlayers();

    /**
     * Opens the current video again (resolving its page first when needed) and plays it.
     */
    void startPlayback();

    PlayerControlsApi getControls();

    VideoSurface getVideoView();

    void toggleFullscreen();

    /**
     * Covers the player while the video plays in the floating window.
     */
    void showHomeGuide();

    boolean isFullscreen();

    /**
     * When this is false, toggleVisibility ignores taps on the player.
     */
    boolean hasActivity();

    VideoPlayInfo getPlayInfo();
}
