package ru.welsavia.channelone.tv1player.player;

import com.google.android.exoplayer2.ui.PlayerView;

import ru.welsavia.channelone.tv1player.entities.Quality;
import ru.welsavia.channelone.tv1player.player.model.PlayerDataSource;

/**
 * The player as its host sees it.
 */
public interface ValvoroTvPlayerApi {

    /** Plays the data source's pre-roll, then its main video; isHidden holds the autoplay back. */
    void start(PlayerDataSource dataSource, CompletionCallbacks callbacks, boolean isHidden);

    void stop();

    void setDisplay(PlayerView playerView);

    void setQuality(Quality quality);

    int getCurrentWindowIndex();

    long getCurrentPlaybackPosition();

    void setOnMetadataChangeListener(VideoPlayer.OnMetadataChangeListener listener);

    void setOnSkipNextListener(VideoPlayer.OnSkipNextListener listener);

    void setOnSkipPreviousListener(VideoPlayer.OnSkipPreviousListener listener);
}
