/*
 * Describes what a player offers: preparing a source with DRM info, a looping flag and a window
 * id, then transport commands, seeking, state and timing queries, and quality, caption and volume
 * settings. Output is bound to an ExoPlayer UI PlayerView.
 */
package ru.welsavia.channelone.tv1player.player;

import android.content.Context;

import com.google.android.exoplayer2.ui.PlayerView;

import java.util.List;

import ru.welsavia.channelone.tv1player.entities.Caption;
import ru.welsavia.channelone.tv1player.entities.DrmInfo;
import ru.welsavia.channelone.tv1player.entities.ErrorPlayer;
import ru.welsavia.channelone.tv1player.entities.Quality;
import ru.welsavia.channelone.tv1player.player.model.SourceInfo;
import ru.welsavia.channelone.tv1player.player.model.VolumeState;
import ru.welsavia.channelone.tv1player.util.PlaybackPosition;

public interface VideoPlayerView {

    void sendTimeInfoToVideoPanel();

    /**
     * The presenter passes true for isRestart when it holds a non-empty resume position.
     */
    void prepareVideo(Context context, boolean isRestart, boolean isLooping,
                      SourceInfo sourceInfo, DrmInfo drmInfo, int windowId);

    void previous();

    void next();

    void start();

    void pause();

    void stop();

    void release();

    /**
     * Two seek forms: one takes a saved position object, the other a time in milliseconds.
     */
    void seekTo(PlaybackPosition mPlaybackPosition);

    void seekTo(long millis);

    void stopTimer();

    void startTimer();

    boolean getBufferingSate();

    /**
     * Returns a VideoPlayer.State; the presenter's checks use its STARTED, PAUSED and STOPPED
     * values.
     */
    VideoPlayer.State getCurrentState();

    long getBandwidth();

    long getBitrate();

    long getCurrentPosition();

    long getDuration();

    long getBufferedPosition();

    int getCurrentWindowIndex();

    /**
     * The presenter hands this list to its callbacks when the quality control is clicked.
     */
    List<Quality> getAvailableQualities();

    void setQuality(Quality quality);

    Quality getQuality();

    void setDisplay(PlayerView surface);

    void setVolumeEnabled(boolean isVolumeEnabled);

    ErrorPlayer getLastError();

    void setCaptions(Caption caption);

    void enableTextSubtitle();

    void disableTextSubtitle();

    List<Caption> getAvailableCaptions();

    VolumeState getVolumeState();

}
