package ru.welsavia.channelone.tv1player.player;

import com.google.android.exoplayer2.metadata.Metadata;

import java.util.List;

import ru.welsavia.channelone.tv1player.entities.Quality;

/**
 * The player's events for its host: ad slots, the main video, panel clicks and blackouts.
 */
public interface CompletionCallbacks {

    void onPreRollStarted(String id);

    void onPreRollPaused();

    void onPreRollCompleted();

    void onPreRollError();

    void onMidRollStarted(String id);

    void onMidRollPaused();

    void onMidRollCompleted();

    default void onMidRollError() {
    }

    void onPauseRollStarted(String id);

    void onPauseRollPaused();

    void onPauseRollCompleted();

    void onPauseRollError();

    void onPostRollStarted(String id);

    void onPostRollPaused();

    void onPostRollCompleted();

    /** A failed post-roll counts as completed, so the host moves on. */
    default void onPostRollError() {
        onPostRollCompleted();
    }

    void onStartMainVideo();

    void onMainVideoPlaybackCompleted();

    void onMainVideoPlaybackError();

    void onClickThrough(String url);

    void showQualityControl(List<Quality> qualities);

    void onMetadataUpdate(Metadata metadata, String interactionId);

    void onMute(boolean isMuted);

    void onPlayClick();

    void onPauseClick();

    void onStopClick();

    void onNextClick();

    void onPreviousClick();

    void onSeek(int value);

    void onQualityClick();

    /** show: no replacement stream plays, so the host shows its blackout message. */
    void onBlackoutStart(boolean show);

    void onBlackoutFinish(boolean show);
}
