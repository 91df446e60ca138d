package ru.welsavia.channelone.tv1player.player;

import com.google.android.exoplayer2.metadata.Metadata;

/**
 * What VideoPlayer reports to its listener (the presenter), always on the main thread.
 */
public interface PlayerCallbacks {

    void onPreparing();

    void onPrepared();

    void onStarted();

    void onResume();

    void onPause();

    void onStartSeek();

    void onSeekComplete();

    void onMetadataUpdate(Metadata metadata, String interactionId);

    void onPlaybackComplete();

    void onError(Exception exception);

    void updateTimeInfo(int totalTime, int currentTime);

    void updateBufferingInfo(int bufferPercent);

    void onMute(boolean isMute);

}
