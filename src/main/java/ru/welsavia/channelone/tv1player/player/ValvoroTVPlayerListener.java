/*
 * Carries the player's events to its host. onInitValvoroTVPlayer hands over a ValvoroTvPlayerApi
 * the host can start, stop and query later. onErrorValvoroTVPlayer pairs an error text with its
 * ErrorCode and whether it is fatal. onMetadataUpdate passes the stream metadata with the
 * interaction id that VideoPlayer reads from the first ID3 text frame, or null.
 */
package ru.welsavia.channelone.tv1player.player;

import com.google.android.exoplayer2.metadata.Metadata;

/**
 * What the player fragment tells its host: player creation, ads, errors, metadata and the
 * controls' clicks.
 */
public interface ValvoroTVPlayerListener {

    void onInitValvoroTVPlayer(ValvoroTvPlayerApi valvoroTVPlayer);

    void onAdvertValvoroTVPlayer(boolean advertPlay);

    void onPausedAdvertValvoroTVPlayer();

    void onErrorValvoroTVPlayer(String errorType, VideoPlayer.ErrorCode code, boolean isFatal);

    void onMetadataUpdate(Metadata metadata, String interactionId);

    void onMute(boolean mute);

    void onPlayClick();

    void onPauseClick();

    void onStopClick();

    void onNextClick();

    void onPreviousClick();

    void onSeek(int value);

    void onQualityClick();

    void onPlaylistNext();

    void onSkipNext();

    void onSkipPrevious();
}
