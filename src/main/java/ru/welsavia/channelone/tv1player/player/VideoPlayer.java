/*
 * Wraps one ExoPlayer at a time behind the VideoPlayerView calls. prepareVideo releases any
 * previous player and builds a new one for the source, and EngineListener turns ExoPlayer's ready,
 * seek, metadata, end and error events into the State field and into reports. start and pause move
 * between PREPARED, STARTED and PAUSED. Reports go to one PlayerCallbacks through report, and to
 * the single listener of each On*Listener type. While playing, a self-reposting timer sends
 * position, duration and buffer percent every second; the volume state and the PlayerView outlive
 * each player, so a new source keeps the mute setting and the display.
 */
package ru.welsavia.channelone.tv1player.player;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Tracks;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.metadata.id3.TextInformationFrame;
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;
import com.google.android.exoplayer2.trackselection.TrackSelectionOverride;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.DefaultLoadErrorHandlingPolicy;
import com.google.android.exoplayer2.util.MimeTypes;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import ru.welsavia.channelone.tv1player.entities.Caption;
import ru.welsavia.channelone.tv1player.entities.DrmInfo;
import ru.welsavia.channelone.tv1player.entities.ErrorPlayer;
import ru.welsavia.channelone.tv1player.entities.Quality;
import ru.welsavia.channelone.tv1player.player.model.SourceInfo;
import ru.welsavia.channelone.tv1player.player.model.VolumeState;
import ru.welsavia.channelone.tv1player.util.Loggi;
import ru.welsavia.channelone.tv1player.util.PlaybackPosition;

/**
 * Plays one source on ExoPlayer and reports to its PlayerCallbacks and On*Listeners.
 * It is used on the main thread, and every report comes on the main thread.
 */
public class VideoPlayer implements VideoPlayerView, VideoPlayerCallbacks {

    /**
     * IDLE holds only until the first prepareVideo; after that prepareVideo gives PREPARING, the
     * first STATE_READY gives PREPARED, start gives STARTED, pause gives PAUSED, stop or the
     * source's end gives STOPPED, and a player error gives ERROR.
     */
    public enum State {
        IDLE, PREPARING, PREPARED, STARTED, PAUSED, STOPPED, ERROR
    }

    public enum ErrorCode {
        ADVERT, MAIN_VIDEO, LIVE_STREAM, NETWORK, REMOTE_CONFIG
    }

    public interface OnStateChangedListener {
        void onStateChanged(State state);
    }

    public interface OnSeekingListener {
        void onSeeking(long position);
    }

    public interface OnDurationChangeListener {
        void onDurationChange(long duration);
    }

    public interface OnErrorListener {
        void onError(ErrorPlayer error);
    }

    public interface OnAvailableQualitiesListener {
        void onAvailableQualities(List<Quality> qualities);
    }

    public interface OnQualityChangeListener {
        void onQualityChange(Quality quality);
    }

    public interface OnSkipPreviousListener {
        void onSkipPrevious();
    }

    public interface OnSkipNextListener {
        void onSkipNext();
    }

    public interface OnTimeUpdateListener {
        void onTimeUpdate(long position, long duration);
    }

    public interface OnBufferingChangedListener {
        void onBufferingChanged(boolean isBuffering);
    }

    public interface OnMetadataChangeListener {
        void onMetadataChange(Metadata metadata, String interactionId);
    }

    public interface OnCaptionsChangeListener {
        void onCaptionsChange(Caption caption);
    }

    public interface OnCaptionsAvailableListener {
        void onCaptionsAvailable(List<Caption> captions);
    }

    public interface OnVolumeChangedListener {
        void onVolumeChanged(VolumeState volumeState);
    }

    private static final String TAG = VideoPlayer.class.getSimpleName();
    /**
     * Period of mTimer, so the panel's time and buffer figures move once a second while playing.
     */
    private static final int TIMER_PERIOD_MILLIS = 1000;

    /** The fragment tries a source again itself, so a load error ends playback at once. */
    private static final DefaultLoadErrorHandlingPolicy NO_RETRIES = new DefaultLoadErrorHandlingPolicy() {
        @Override
        public long getRetryDelayMsFor(LoadErrorInfo loadErrorInfo) {
            // TIME_UNSET tells ExoPlayer not to retry, so the first load error reaches
            // onPlayerError.
            return C.TIME_UNSET;
        }
    };

    /**
     * Sent as the User-Agent header by the HTTP data source of every ExoPlayer that prepareVideo
     * builds.
     */
    private final String mUserAgent;
    /**
     * Main-thread handler that runs mTimer and the deferred seek reports.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Null before the first prepareVideo and after release or stop; the position, duration, track
     * and quality getters then return 0, null or an empty list.
     */
    private ExoPlayer mPlayer;
    /**
     * Kept so each player built later by prepareVideo is shown on the same view.
     */
    private PlayerView mPlayerView;
    private State mState = State.IDLE;
    /**
     * Only stored and handed back by getCurrentWindowIndex; ExoPlayer itself always gets a single
     * media item.
     */
    private int mWindowIndex;
    /**
     * Not cleared by a new prepareVideo, so it still holds the last failure after a later source
     * plays.
     */
    private ErrorPlayer mLastError;
    /**
     * Lives across players: prepareVideo applies it to each new ExoPlayer, so muting before or
     * between sources carries over.
     */
    private VolumeState mVolumeState = VolumeState.ENABLED;
    /**
     * The caption last given to setCaptions, sent again by enableTextSubtitle.
     */
    private Caption mCaption;

    private PlayerCallbacks mCallbacks;
    private OnStateChangedListener mOnStateChangedListener;
    private OnSeekingListener mOnSeekingListener;
    private OnDurationChangeListener mOnDurationChangeListener;
    private OnErrorListener mOnErrorListener;
    private OnAvailableQualitiesListener mOnAvailableQualitiesListener;
    private OnQualityChangeListener mOnQualityChangeListener;
    private OnSkipPreviousListener mOnSkipPreviousListener;
    private OnSkipNextListener mOnSkipNextListener;
    private OnTimeUpdateListener mOnTimeUpdateListener;
    private OnBufferingChangedListener mOnBufferingChangedListener;
    private OnMetadataChangeListener mOnMetadataChangeListener;
    private OnCaptionsChangeListener mOnCaptionsChangeListener;
    private OnCaptionsAvailableListener mOnCaptionsAvailableListener;
    private OnVolumeChangedListener mOnVolumeChangedListener;

    /**
     * Reposts itself after each tick, so it runs until stopTimer removes it; start starts it, and
     * pause, release, the end of the source and a player error stop it.
     */
    private final Runnable mTimer = new Runnable() {
        @Override
        public void run() {
            sendTimeInfoToVideoPanel();
            mHandler.postDelayed(this, TIMER_PERIOD_MILLIS);
        }
    };

    public VideoPlayer(Context context, String userAgent) {
        mUserAgent = userAgent;
    }

    /**
     * The DRM info is used for a DASH source with DRM; for a restart the presenter seeks to the
     * saved position itself. A looping source starts again from 0 when it ends.
     */
    @Override
    public void prepareVideo(Context context, boolean isRestart, boolean isLooping,
                             SourceInfo sourceInfo, DrmInfo drmInfo, int windowId) {
        Loggi.d(TAG, "prepareVideo " + sourceInfo);
        // Frees the previous ExoPlayer and stops its timer before mPlayer is replaced, so calling
        // prepareVideo again does not leave an old player decoding.
        release();
        mWindowIndex = windowId;
        // A new ExoPlayer per source; its HTTP requests carry mUserAgent and its load errors are
        // not retried.
        mPlayer = new ExoPlayer.Builder(context).setMediaSourceFactory(new DefaultMediaSourceFactory(
                new DefaultHttpDataSource.Factory().setUserAgent(mUserAgent)).setLoadErrorHandlingPolicy(NO_RETRIES))
                .build();
        // Every event of this player reaches the state machine through EngineListener.
        mPlayer.addListener(new EngineListener());
        // With REPEAT_MODE_ONE, ExoPlayer starts the item over instead of reaching STATE_ENDED, so
        // a looping source never reports onPlaybackComplete.
        mPlayer.setRepeatMode(isLooping ? Player.REPEAT_MODE_ONE : Player.REPEAT_MODE_OFF);
        // ExoPlayer takes volume from 0, silent, to 1, full; MUTED maps to 0.
        mPlayer.setVolume(mVolumeState == VolumeState.MUTED ? 0 : 1);
        // Without a view yet, setDisplay attaches the player later.
        if (mPlayerView != null) mPlayerView.setPlayer(mPlayer);
        // PREPARING lasts until EngineListener sees STATE_READY, which also reports buffering
        // false.
        setState(State.PREPARING);
        report(PlayerCallbacks::onPreparing);
        if (mOnBufferingChangedListener != null) mOnBufferingChangedListener.onBufferingChanged(true);
        mPlayer.setMediaItem(mediaItem(sourceInfo, drmInfo));
        // prepare returns at once; loading goes on inside ExoPlayer and ends in onReady or
        // onPlayerError.
        mPlayer.prepare();
    }

    /** HLS and DASH go by the source's type; an UNKNOWN one is told by ExoPlayer from its URL. */
    private static MediaItem mediaItem(SourceInfo sourceInfo, DrmInfo drmInfo) {
        MediaItem.Builder item = new MediaItem.Builder().setUri(sourceInfo.getUrl());
        // An MPDP source without DRM info plays as plain DASH; UNKNOWN falls through the switch
        // with no MIME type set.
        switch (sourceInfo.getVideoType()) {
            case HLS:
                item.setMimeType(MimeTypes.APPLICATION_M3U8);
                break;
            case MPDP:
                if (drmInfo != null) item.setDrmConfiguration(drmInfo.toDrmConfiguration());
                item.setMimeType(MimeTypes.APPLICATION_MPD);
                break;
            case MPD:
                item.setMimeType(MimeTypes.APPLICATION_MPD);
                break;
        }
        return item.build();
    }

    /**
     * Starts a prepared player (onStarted) or resumes a paused one (onResume); otherwise does
     * nothing.
     */
    @Override
    public void start() {
        // Any other state is ignored: a second start while STARTED reports nothing, and a STOPPED
        // player needs prepareVideo first.
        if (mState != State.PREPARED && mState != State.PAUSED) return;
        // Read before setState overwrites mState, to tell a resume from a first start.
        boolean resume = mState == State.PAUSED;
        mPlayer.play();
        setState(State.STARTED);
        report(resume ? PlayerCallbacks::onResume : PlayerCallbacks::onStarted);
        startTimer();
    }

    @Override
    public void pause() {
        if (mState != State.STARTED) return;
        mPlayer.pause();
        // Stops the ticks, which would otherwise resend the frozen position every second.
        stopTimer();
        setState(State.PAUSED);
        report(PlayerCallbacks::onPause);
    }

    @Override
    public void stop() {
        release();
        // Only the state listener hears of STOPPED; no PlayerCallbacks method is called.
        setState(State.STOPPED);
    }

    @Override
    public void release() {
        // Leaves mState as it was; stop adds the STOPPED state on top of this.
        stopTimer();
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
    }

    @Override
    public void seekTo(PlaybackPosition mPlaybackPosition) {
        // The window index is only stored; the seek itself moves within the current source by
        // milliseconds.
        mWindowIndex = mPlaybackPosition.getWindowIndex();
        seekTo(mPlaybackPosition.getPosition());
    }

    /**
     * Reports onStartSeek now and onSeekComplete once ExoPlayer has taken the seek.
     */
    @Override
    public void seekTo(long millis) {
        // Before prepareVideo or after release, nothing is reported, not even onStartSeek.
        if (mPlayer == null) return;
        report(PlayerCallbacks::onStartSeek);
        // The seeking listener gets the target, e.g. 90000 for 1:30, before ExoPlayer moves.
        if (mOnSeekingListener != null) mOnSeekingListener.onSeeking(millis);
        mPlayer.seekTo(millis);
    }

    /**
     * Skipping is left to the listener; the player keeps its source.
     */
    @Override
    public void previous() {
        if (mOnSkipPreviousListener != null) mOnSkipPreviousListener.onSkipPrevious();
    }

    @Override
    public void next() {
        if (mOnSkipNextListener != null) mOnSkipNextListener.onSkipNext();
    }

    /**
     * Sends the time and the buffer percent now and every second until stopTimer.
     */
    @Override
    public void startTimer() {
        // Removing first keeps a single chain of ticks when startTimer is called while ticks
        // already run; two chains would send twice a second.
        mHandler.removeCallbacks(mTimer);
        mHandler.post(mTimer);
    }

    @Override
    public void stopTimer() {
        mHandler.removeCallbacks(mTimer);
    }

    @Override
    public void sendTimeInfoToVideoPanel() {
        long duration = getDuration();
        long position = getCurrentPosition();
        // Buffered position as a share of duration: 30000 of 120000 ms gives 25. A live or unknown
        // duration of 0 gives 0 and avoids dividing by zero.
        int bufferPercent = duration > 0 ? (int) (getBufferedPosition() * 100 / duration) : 0;
        // Milliseconds go to the panel as int, which holds up to about 24.8 days.
        report(callbacks -> callbacks.updateTimeInfo((int) duration, (int) position));
        report(callbacks -> callbacks.updateBufferingInfo(bufferPercent));
        if (mOnTimeUpdateListener != null) mOnTimeUpdateListener.onTimeUpdate(position, duration);
    }

    @Override
    public boolean getBufferingSate() {
        // True only before the first ready; rebuffering during play does not count.
        return mState == State.PREPARING;
    }

    @Override
    public State getCurrentState() {
        return mState;
    }

    /** The selected variant's declared bandwidth. */
    @Override
    public long getBandwidth() {
        return getBitrate();
    }

    @Override
    public long getBitrate() {
        Quality quality = getQuality();
        // 0 when no video track is selected or no player exists.
        return quality == null ? 0 : quality.getBitrate();
    }

    @Override
    public long getCurrentPosition() {
        return mPlayer == null ? 0 : mPlayer.getCurrentPosition();
    }

    /** In ms; 0 for a live source. */
    @Override
    public long getDuration() {
        // ExoPlayer gives C.TIME_UNSET while the duration is not known; that and a live item both
        // become 0.
        return mPlayer == null || mPlayer.isCurrentMediaItemLive() || mPlayer.getDuration() == C.TIME_UNSET
                ? 0 : mPlayer.getDuration();
    }

    @Override
    public long getBufferedPosition() {
        return mPlayer == null ? 0 : mPlayer.getBufferedPosition();
    }

    @Override
    public int getCurrentWindowIndex() {
        return mWindowIndex;
    }

    /** The source's video tracks, in manifest order. */
    @Override
    public List<Quality> getAvailableQualities() {
        // One Quality per video track across all video groups, so three renditions give three
        // entries; the list is empty until ExoPlayer knows the tracks.
        List<Quality> qualities = new ArrayList<>();
        for (Tracks.Group group : groups(C.TRACK_TYPE_VIDEO)) {
            for (int i = 0; i < group.length; i++) {
                qualities.add(quality(group.getTrackFormat(i)));
            }
        }
        return qualities;
    }

    /** Makes ExoPlayer play the track; a quality the source doesn't offer is ignored. */
    @Override
    public void setQuality(Quality quality) {
        for (Tracks.Group group : groups(C.TRACK_TYPE_VIDEO)) {
            for (int i = 0; i < group.length; i++) {
                // A track matches when a Quality built from its format equals the requested one.
                if (!quality(group.getTrackFormat(i)).equals(quality)) continue;
                // setOverrideForType replaces any earlier video override, so the last chosen
                // quality wins; other selection parameters are kept.
                mPlayer.setTrackSelectionParameters(mPlayer.getTrackSelectionParameters().buildUpon()
                        .setOverrideForType(new TrackSelectionOverride(group.getMediaTrackGroup(), i)).build());
                // The listener hears only of a quality that matched a track.
                if (mOnQualityChangeListener != null) mOnQualityChangeListener.onQualityChange(quality);
                return;
            }
        }
    }

    /** The video track being played, or null. */
    @Override
    public Quality getQuality() {
        for (Tracks.Group group : groups(C.TRACK_TYPE_VIDEO)) {
            for (int i = 0; i < group.length; i++) {
                // The first selected track of the first video group that has one.
                if (group.isTrackSelected(i)) return quality(group.getTrackFormat(i));
            }
        }
        return null;
    }

    /**
     * The current track groups of the given type; empty when there is no player, so setQuality
     * then never touches mPlayer.
     */
    private List<Tracks.Group> groups(int trackType) {
        List<Tracks.Group> groups = new ArrayList<>();
        if (mPlayer != null) {
            for (Tracks.Group group : mPlayer.getCurrentTracks().getGroups()) {
                if (group.getType() == trackType) groups.add(group);
            }
        }
        return groups;
    }

    private static Quality quality(Format format) {
        // Bitrate, width and height of the format; ExoPlayer marks any it does not know with
        // Format.NO_VALUE.
        return new Quality(format.bitrate, format.width, format.height);
    }

    @Override
    public void setDisplay(PlayerView surface) {
        // Stored so later players attach too; before the first prepareVideo the view gets a null
        // player.
        mPlayerView = surface;
        surface.setPlayer(mPlayer);
    }

    @Override
    public void setVolumeEnabled(boolean isVolumeEnabled) {
        mVolumeState = isVolumeEnabled ? VolumeState.ENABLED : VolumeState.MUTED;
        if (mPlayer != null) mPlayer.setVolume(isVolumeEnabled ? 1 : 0);
        // onMute gets true when muted, the opposite of isVolumeEnabled.
        report(callbacks -> callbacks.onMute(!isVolumeEnabled));
        if (mOnVolumeChangedListener != null) mOnVolumeChangedListener.onVolumeChanged(mVolumeState);
    }

    @Override
    public ErrorPlayer getLastError() {
        return mLastError;
    }

    @Override
    public void setCaptions(Caption caption) {
        mCaption = caption;
        // Only the caption listener is told; ExoPlayer's text track selection stays as it is.
        enableTextSubtitle();
    }

    @Override
    public void enableTextSubtitle() {
        if (mOnCaptionsChangeListener != null) mOnCaptionsChangeListener.onCaptionsChange(mCaption);
    }

    @Override
    public void disableTextSubtitle() {
        // null tells the caption listener that captions are off, while mCaption is kept for
        // enableTextSubtitle.
        if (mOnCaptionsChangeListener != null) mOnCaptionsChangeListener.onCaptionsChange(null);
    }

    @Override
    public List<Caption> getAvailableCaptions() {
        List<Caption> captions = new ArrayList<>();
        for (Tracks.Group group : groups(C.TRACK_TYPE_TEXT)) {
            for (int i = 0; i < group.length; i++) {
                // One Caption per text track, with the language and label ExoPlayer read; either
                // may be null.
                captions.add(new Caption(group.getTrackFormat(i).language, group.getTrackFormat(i).label));
            }
        }
        return captions;
    }

    @Override
    public VolumeState getVolumeState() {
        return mVolumeState;
    }

    @Override
    public void setCallbacksListener(PlayerCallbacks playerCallback) {
        mCallbacks = playerCallback;
    }

    @Override
    public void setOnStateChangedListener(OnStateChangedListener onStateChangedListener) {
        mOnStateChangedListener = onStateChangedListener;
    }

    @Override
    public void setOnSeekingListener(OnSeekingListener onSeekingListener) {
        mOnSeekingListener = onSeekingListener;
    }

    @Override
    public void setOnDurationChangeListener(OnDurationChangeListener onDurationChangeListener) {
        mOnDurationChangeListener = onDurationChangeListener;
    }

    @Override
    public void setOnErrorListener(OnErrorListener onErrorListener) {
        mOnErrorListener = onErrorListener;
    }

    @Override
    public void setOnAvailableQualitiesListener(OnAvailableQualitiesListener onAvailableQualitiesListener) {
        mOnAvailableQualitiesListener = onAvailableQualitiesListener;
    }

    @Override
    public void setOnQualityChangeListener(OnQualityChangeListener onQualityChangeListener) {
        mOnQualityChangeListener = onQualityChangeListener;
    }

    @Override
    public void setOnSkipPreviousListener(OnSkipPreviousListener onSkipPreviousListener) {
        mOnSkipPreviousListener = onSkipPreviousListener;
    }

    @Override
    public void setOnSkipNextListener(OnSkipNextListener onSkipNextListener) {
        mOnSkipNextListener = onSkipNextListener;
    }

    @Override
    public void setOnTimeUpdateListener(OnTimeUpdateListener onTimeUpdateListener) {
        mOnTimeUpdateListener = onTimeUpdateListener;
    }

    @Override
    public void setOnBufferingChangedListener(OnBufferingChangedListener onBufferingChangedListener) {
        mOnBufferingChangedListener = onBufferingChangedListener;
    }

    @Override
    public void setOnMetadataChangeListener(OnMetadataChangeListener onMetadataChangeListener) {
        mOnMetadataChangeListener = onMetadataChangeListener;
    }

    @Override
    public void setOnCaptionsChangeListener(OnCaptionsChangeListener onCaptionsChangeListener) {
        mOnCaptionsChangeListener = onCaptionsChangeListener;
    }

    @Override
    public void setOnCaptionsAvailableListener(OnCaptionsAvailableListener onCaptionsAvailableListener) {
        mOnCaptionsAvailableListener = onCaptionsAvailableListener;
    }

    @Override
    public void setOnVolumeChangedListener(OnVolumeChangedListener onVolumeChangedListener) {
        mOnVolumeChangedListener = onVolumeChangedListener;
    }

    private void setState(State state) {
        // Every call notifies the state listener, even when the state did not change.
        mState = state;
        if (mOnStateChangedListener != null) mOnStateChangedListener.onStateChanged(state);
    }

    /** The presenter detaches with setCallbacksListener(null); reports then go nowhere. */
    private void report(Consumer<PlayerCallbacks> event) {
        if (mCallbacks != null) event.accept(mCallbacks);
    }

    /** The value of the stream's first ID3 text frame, or null. */
    private static String interactionId(Metadata metadata) {
        for (int i = 0; i < metadata.length(); i++) {
            if (metadata.get(i) instanceof TextInformationFrame) {
                return ((TextInformationFrame) metadata.get(i)).values.get(0);
            }
        }
        return null;
    }

    private class EngineListener implements Player.Listener {

        @Override
        public void onPlaybackStateChanged(int playbackState) {
            // Ready counts only while PREPARING, so a ready after rebuffering or a seek does not
            // report onPrepared again.
            if (playbackState == Player.STATE_READY && mState == State.PREPARING) {
                onReady();
            } else if (playbackState == Player.STATE_ENDED) {
                onEnded();
            }
        }

        private void onReady() {
            // Listeners get the duration, qualities and captions before onPrepared, so a callback
            // can already read them.
            setState(State.PREPARED);
            if (mOnBufferingChangedListener != null) mOnBufferingChangedListener.onBufferingChanged(false);
            if (mOnDurationChangeListener != null) mOnDurationChangeListener.onDurationChange(getDuration());
            if (mOnAvailableQualitiesListener != null) {
                mOnAvailableQualitiesListener.onAvailableQualities(getAvailableQualities());
            }
            if (mOnCaptionsAvailableListener != null) {
                mOnCaptionsAvailableListener.onCaptionsAvailable(getAvailableCaptions());
            }
            report(PlayerCallbacks::onPrepared);
        }

        /** ExoPlayer reports a seek while seekTo runs; the seek is reported complete after that. */
        @Override
        public void onPositionDiscontinuity(Player.PositionInfo oldPosition, Player.PositionInfo newPosition,
                                            int reason) {
            // Other discontinuities, such as a loop starting over, are ignored.
            if (reason != Player.DISCONTINUITY_REASON_SEEK) return;
            // Time info goes out first so the panel shows the new position when onSeekComplete
            // arrives.
            mHandler.post(() -> {
                sendTimeInfoToVideoPanel();
                report(PlayerCallbacks::onSeekComplete);
            });
        }

        @Override
        public void onMetadata(Metadata metadata) {
            String interactionId = interactionId(metadata);
            // Callbacks hear of the metadata before the metadata listener does.
            report(callbacks -> callbacks.onMetadataUpdate(metadata, interactionId));
            if (mOnMetadataChangeListener != null) {
                mOnMetadataChangeListener.onMetadataChange(metadata, interactionId);
            }
        }

        private void onEnded() {
            // Stops the ticks and sends one final time info so the panel shows the end position,
            // then sets STOPPED and reports onPlaybackComplete; the player is not released.
            stopTimer();
            sendTimeInfoToVideoPanel();
            setState(State.STOPPED);
            report(PlayerCallbacks::onPlaybackComplete);
        }

        @Override
        public void onPlayerError(PlaybackException error) {
            Loggi.e(TAG, "player error: " + error);
            // Ticks stop and the player is kept; mLastError is set before any report, so
            // getLastError already returns it inside the listeners.
            stopTimer();
            mLastError = new ErrorPlayer(error);
            setState(State.ERROR);
            if (mOnErrorListener != null) mOnErrorListener.onError(mLastError);
            report(callbacks -> callbacks.onError(error));
        }
    }
}
