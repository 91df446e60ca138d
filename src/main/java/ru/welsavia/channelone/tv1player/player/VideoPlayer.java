package ru.welsavia.channelone.tv1player.player;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.pexoplayer2.SimplePlayer;
import com.google.android.pexoplayer2.metadata.Metadata;
import com.google.android.pexoplayer2.ui.PlayerView;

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
 * Plays one source on the video engine and reports to its PlayerCallbacks and On*Listeners.
 * It is used on the main thread, and every report comes on the main thread.
 */
public class VideoPlayer implements VideoPlayerView, VideoPlayerCallbacks {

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
    private static final int TIMER_PERIOD_MILLIS = 1000;

    private final String mUserAgent;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private SimplePlayer mPlayer;
    private State mState = State.IDLE;
    private boolean mLooping;
    private int mWindowIndex;
    private ErrorPlayer mLastError;
    private VolumeState mVolumeState = VolumeState.ENABLED;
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
     * The engine decodes nothing, so the DRM info is not used; for a restart the presenter seeks
     * to the saved position itself.
     */
    @Override
    public void prepareVideo(Context context, boolean isRestart, boolean isLooping,
                             SourceInfo sourceInfo, DrmInfo drmInfo, int windowId) {
        Loggi.d(TAG, "prepareVideo " + sourceInfo);
        release();
        mLooping = isLooping;
        mWindowIndex = windowId;
        mPlayer = new SimplePlayer(mUserAgent, new EngineListener());
        setState(State.PREPARING);
        report(PlayerCallbacks::onPreparing);
        if (mOnBufferingChangedListener != null) mOnBufferingChangedListener.onBufferingChanged(true);
        mPlayer.prepare(sourceInfo.getUrl());
    }

    /**
     * Starts a prepared player (onStarted) or resumes a paused one (onResume); otherwise does
     * nothing.
     */
    @Override
    public void start() {
        if (mState != State.PREPARED && mState != State.PAUSED) return;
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
        stopTimer();
        setState(State.PAUSED);
        report(PlayerCallbacks::onPause);
    }

    @Override
    public void stop() {
        release();
        setState(State.STOPPED);
    }

    @Override
    public void release() {
        stopTimer();
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
    }

    @Override
    public void seekTo(PlaybackPosition mPlaybackPosition) {
        mWindowIndex = mPlaybackPosition.getWindowIndex();
        seekTo(mPlaybackPosition.getPosition());
    }

    /**
     * Reports onStartSeek now and onSeekComplete once the engine has moved.
     */
    @Override
    public void seekTo(long millis) {
        if (mPlayer == null) return;
        report(PlayerCallbacks::onStartSeek);
        if (mOnSeekingListener != null) mOnSeekingListener.onSeeking(millis);
        mPlayer.seekTo(millis);
    }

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
        int bufferPercent = duration > 0 ? (int) (getBufferedPosition() * 100 / duration) : 0;
        report(callbacks -> callbacks.updateTimeInfo((int) duration, (int) position));
        report(callbacks -> callbacks.updateBufferingInfo(bufferPercent));
        if (mOnTimeUpdateListener != null) mOnTimeUpdateListener.onTimeUpdate(position, duration);
    }

    @Override
    public boolean getBufferingSate() {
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
        return quality == null ? 0 : quality.getBitrate();
    }

    @Override
    public long getCurrentPosition() {
        return mPlayer == null ? 0 : mPlayer.getPosition();
    }

    /** In ms; 0 for a live source. */
    @Override
    public long getDuration() {
        return mPlayer == null ? 0 : mPlayer.getDuration();
    }

    @Override
    public long getBufferedPosition() {
        return mPlayer == null ? 0 : mPlayer.getBufferedPosition();
    }

    @Override
    public int getCurrentWindowIndex() {
        return mWindowIndex;
    }

    /** The source's video variants, in playlist order. */
    @Override
    public List<Quality> getAvailableQualities() {
        List<Quality> qualities = new ArrayList<>();
        if (mPlayer != null) {
            for (SimplePlayer.Track track : mPlayer.getVideoTracks()) {
                qualities.add(new Quality(track.bitrate, track.width, track.height));
            }
        }
        return qualities;
    }

    /** Makes the engine play the variant; a quality the source doesn't offer is ignored. */
    @Override
    public void setQuality(Quality quality) {
        int index = getAvailableQualities().indexOf(quality);
        if (index < 0) return;
        mPlayer.selectVideoTrack(index);
        if (mOnQualityChangeListener != null) mOnQualityChangeListener.onQualityChange(quality);
    }

    @Override
    public Quality getQuality() {
        List<Quality> qualities = getAvailableQualities();
        return qualities.isEmpty() ? null : qualities.get(mPlayer.getSelectedVideoTrack());
    }

    /** The engine draws nothing, so there is nothing to attach to the view. */
    @Override
    public void setDisplay(PlayerView surface) {
    }

    @Override
    public void setVolumeEnabled(boolean isVolumeEnabled) {
        mVolumeState = isVolumeEnabled ? VolumeState.ENABLED : VolumeState.MUTED;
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
        enableTextSubtitle();
    }

    @Override
    public void enableTextSubtitle() {
        if (mOnCaptionsChangeListener != null) mOnCaptionsChangeListener.onCaptionsChange(mCaption);
    }

    @Override
    public void disableTextSubtitle() {
        if (mOnCaptionsChangeListener != null) mOnCaptionsChangeListener.onCaptionsChange(null);
    }

    @Override
    public List<Caption> getAvailableCaptions() {
        List<Caption> captions = new ArrayList<>();
        if (mPlayer != null) {
            for (SimplePlayer.Track track : mPlayer.getTextTracks()) {
                captions.add(new Caption(track.language, track.name));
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
        mState = state;
        if (mOnStateChangedListener != null) mOnStateChangedListener.onStateChanged(state);
    }

    /** The presenter detaches with setCallbacksListener(null); reports then go nowhere. */
    private void report(Consumer<PlayerCallbacks> event) {
        if (mCallbacks != null) event.accept(mCallbacks);
    }

    private class EngineListener implements SimplePlayer.Listener {

        @Override
        public void onReady() {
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

        @Override
        public void onSeekProcessed() {
            sendTimeInfoToVideoPanel();
            report(PlayerCallbacks::onSeekComplete);
        }

        @Override
        public void onMetadata(Metadata metadata) {
            report(callbacks -> callbacks.onMetadataUpdate(metadata, metadata.getId()));
            if (mOnMetadataChangeListener != null) {
                mOnMetadataChangeListener.onMetadataChange(metadata, metadata.getId());
            }
        }

        /** A looping source starts again from 0; otherwise playback is complete. */
        @Override
        public void onEnded() {
            if (mLooping) {
                mPlayer.seekTo(0);
                mPlayer.play();
                return;
            }
            stopTimer();
            sendTimeInfoToVideoPanel();
            setState(State.STOPPED);
            report(PlayerCallbacks::onPlaybackComplete);
        }

        @Override
        public void onError(Exception error) {
            Loggi.e(TAG, "player error: " + error);
            stopTimer();
            mLastError = new ErrorPlayer(error);
            setState(State.ERROR);
            if (mOnErrorListener != null) mOnErrorListener.onError(mLastError);
            report(callbacks -> callbacks.onError(error));
        }
    }
}
