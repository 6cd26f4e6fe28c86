package cn.velnebex.aider.ttpao.media;

/**
 * What a player's owner may do with its control panel.
 */
public interface PlayerControlsApi {

    /**
     * Hides the control panel at once.
     */
    void hide();
}
