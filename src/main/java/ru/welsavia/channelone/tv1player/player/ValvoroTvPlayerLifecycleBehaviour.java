package ru.welsavia.channelone.tv1player.player;

/**
 * A player that follows its fragment's lifecycle.
 */
public interface ValvoroTvPlayerLifecycleBehaviour {

    /** While hidden, a main video that starts is prepared without playing. */
    void setHiddenState(boolean isHidden);

    /** Back in the foreground: a paused main video goes on if the data source asks for it. */
    void resumeFromBackground();

    /** In the background: a playing main video pauses. */
    void hidePlayer();
}
