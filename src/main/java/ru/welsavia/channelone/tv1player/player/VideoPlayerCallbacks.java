/*
 * Declares how listeners are attached to a player: one combined PlayerCallbacks listener, plus
 * separate per-event listeners of types nested in VideoPlayer, one setter per kind of event.
 */
package ru.welsavia.channelone.tv1player.player;

/**
 * Package-private, so only types in this package can refer to it.
 */
interface VideoPlayerCallbacks {

    /**
     * The presenter in this package passes null here on stop to detach its listener.
     */
    void setCallbacksListener(PlayerCallbacks playerCallback);

    /**
     * Each remaining setter takes a single listener interface nested in VideoPlayer.
     */
    void setOnStateChangedListener(VideoPlayer.OnStateChangedListener onStateChangedListener);

    void setOnSeekingListener(VideoPlayer.OnSeekingListener onSeekingListener);

    void setOnDurationChangeListener(VideoPlayer.OnDurationChangeListener onDurationChangeListener);

    void setOnErrorListener(VideoPlayer.OnErrorListener onErrorListener);

    void setOnAvailableQualitiesListener(VideoPlayer.OnAvailableQualitiesListener onAvailableQualitiesListener);

    void setOnQualityChangeListener(VideoPlayer.OnQualityChangeListener onQualityChangeListener);

    void setOnSkipPreviousListener(VideoPlayer.OnSkipPreviousListener onSkipPreviousListener);

    void setOnSkipNextListener(VideoPlayer.OnSkipNextListener onSkipNextListener);

    void setOnTimeUpdateListener(VideoPlayer.OnTimeUpdateListener onTimeUpdateListener);

    void setOnBufferingChangedListener(VideoPlayer.OnBufferingChangedListener onBufferingChangedListener);

    void setOnMetadataChangeListener(VideoPlayer.OnMetadataChangeListener onMetadataChangeListener);

    void setOnCaptionsChangeListener(VideoPlayer.OnCaptionsChangeListener onCaptionsChangeListener);

    void setOnCaptionsAvailableListener(VideoPlayer.OnCaptionsAvailableListener onCaptionsAvailableListener);

    void setOnVolumeChangedListener(VideoPlayer.OnVolumeChangedListener onVolumeChangedListener);

}
