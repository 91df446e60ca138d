/*
 * A serializable value that the constructor fills with one video's identifier, three source URL
 * strings, three ad URL lists and a start position; each getter returns its field unchanged.
 * Serialization covers every field, so the lists and PlaybackPosition must be serializable too
 * when the item is written out.
 */
package ru.welsavia.channelone.tv1player.entities;

import java.io.Serializable;
import java.util.List;

import ru.welsavia.channelone.tv1player.util.PlaybackPosition;

/**
 * One on-demand video of a playlist: its sources (HLS, MPEG-DASH, MPEG-DASH with DRM; each may
 * hold several URLs joined by '#'), its ad URLs and where to start it.
 */
public class PlayListItem implements Serializable {

    private final String mVideoId;
    private final String mVideoUrl;
    private final String mVideoMpegDashUrl;
    private final String mVideoMpegDashDrmUrl;
    /**
     * The lists are kept by reference, not copied, so later changes to the caller's lists show
     * through the getters; null is stored as given.
     */
    private final List<String> mPreRollUrl;
    private final List<String> mPostRollUrl;
    private final List<String> mPauseRollUrl;
    /**
     * May be null; it is stored and returned without checks.
     */
    private final PlaybackPosition playbackPosition;

    public PlayListItem(String mVideoId, String mVideoUrl, String mVideoMpegDashUrl,
            String mVideoMpegDashDrmUrl, List<String> mPreRollUrl, List<String> mPostRollUrl,
            List<String> mPauseRollUrl, PlaybackPosition playbackPosition) {
        this.mVideoId = mVideoId;
        this.mVideoUrl = mVideoUrl;
        this.mVideoMpegDashUrl = mVideoMpegDashUrl;
        this.mVideoMpegDashDrmUrl = mVideoMpegDashDrmUrl;
        this.mPreRollUrl = mPreRollUrl;
        this.mPostRollUrl = mPostRollUrl;
        this.mPauseRollUrl = mPauseRollUrl;
        this.playbackPosition = playbackPosition;
    }

    public String getmVideoId() {
        return mVideoId;
    }

    public String getmVideoUrl() {
        return mVideoUrl;
    }

    public String getmVideoMpegDashUrl() {
        return mVideoMpegDashUrl;
    }

    public String getmVideoMpegDashDrmUrl() {
        return mVideoMpegDashDrmUrl;
    }

    public List<String> getmPreRollUrl() {
        return mPreRollUrl;
    }

    public List<String> getmPostRollUrl() {
        return mPostRollUrl;
    }

    public List<String> getmPauseRollUrl() {
        return mPauseRollUrl;
    }

    public PlaybackPosition getPlaybackPosition() {
        return playbackPosition;
    }
}
