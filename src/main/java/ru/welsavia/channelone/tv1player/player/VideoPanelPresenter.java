/*
 * Connects a video panel (the on-screen controls) to a video player. User actions on the panel
 * arrive through VideoPanelActionsListener, go to the outside Callbacks and are then applied to
 * the player. Player events arrive through VideoPlayerListener, which sets panel states and passes
 * them on to the callbacks. start has to run first, because it stores the resume position, the
 * autoplay flag and the callbacks that onPrepared and later events read. A main-looper Handler
 * runs a hide timer: pause, stop and touching the panel cancel it, and play, resume, a finished
 * seek and releasing the panel restart it.
 */
package ru.welsavia.channelone.tv1player.player;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer2.metadata.Metadata;

import java.util.List;

import ru.welsavia.channelone.tv1player.entities.DrmInfo;
import ru.welsavia.channelone.tv1player.entities.Quality;
import ru.welsavia.channelone.tv1player.player.model.SourceInfo;
import ru.welsavia.channelone.tv1player.util.Loggi;
import ru.welsavia.channelone.tv1player.util.PlaybackPosition;
import ru.welsavia.channelone.tv1player.widget.AdVideoControlsView;

public class VideoPanelPresenter {

    protected final VideoPlayer mVideoPlayer;
    private final VideoPanel mVideoPanel;
    /**
     * Null until setCallbacks runs, and never null after that, since null is swapped for the no-op
     * listener; the click handlers' null checks cover clicks that arrive before start.
     */
    private Callbacks mCallbacks;
    /**
     * Bound to the main looper, so the hide runnable runs on the UI thread whichever thread
     * schedules it.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Empty by default, so onPrepared does not seek unless start has supplied a non-empty
     * position.
     */
    private PlaybackPosition mPlaybackPosition = PlaybackPosition.getEmptyPlaybackPosition();
    /**
     * Read in onPrepared: true starts the player, false leaves the panel in its pause state.
     */
    private boolean mAutoPlayback = true;
    // Вводит задержку в 3 секунды, перед скрытием панели с контроллами
    public static final int HIDE_PANEL_TIME_IN_MILLIS = 3 * 1000;
    /**
     * True from onStartSeek until onSeekComplete; while it is set, touching or releasing the panel
     * shows the seek state and does not restart the hide timer.
     */
    private boolean mSeekInProgress = false;
    private static final String TAG = VideoPanelPresenter.class.getSimpleName();

    /**
     * The player state is checked when the runnable runs, not when it is posted, so a timer that
     * fires after a pause or stop leaves the panel visible.
     */
    private Runnable mHidePanelTimer = new Runnable() {
        @Override
        public void run() {
            // Пока идет просмотр видео, панель с контроллами прячется по истечению 3-х секунд
            if (mVideoPlayer.getCurrentState() == VideoPlayer.State.STARTED) {
                mVideoPanel.hide();
            }
        }
    };

    private Callbacks emptyCallbacksListener = new Callbacks() {
        @Override
        public void onSeek(int seekTime) {
        }

        @Override
        public void onCompletion() {
        }

        @Override
        public void updateTime(int currentTime, int totalTime) {
        }

        @Override
        public void updateSkipTime(int skipTime, int totalTime) {
        }

        @Override
        public void onStart() {
        }

        @Override
        public void onError(Exception e) {
        }

        @Override
        public void onStopClick() {
        }

        @Override
        public void onPauseClick() {
        }

        @Override
        public void onPlayClick() {
        }

        @Override
        public void onNextClick() {
        }

        @Override
        public void onQualityClick() {
        }

        @Override
        public void showQualityControl(List<Quality> list) {
        }

        @Override
        public void updateBufferingInfo(int bufferPercent) {
        }

        @Override
        public void onPreviousClick() {
        }

        @Override
        public void onMute(boolean isMute) {
        }

        @Override
        public void updateMuteState(boolean isVolumeEnable) {
        }

        @Override
        public void onMetadataUpdate(Metadata metadata, String interactionId) {
        }
    };

    /**
     * Only the panel action listener is registered here; start attaches the player listener.
     */
    VideoPanelPresenter(VideoPanel videoPanel, VideoPlayer videoPlayer) {
        mVideoPanel = videoPanel;
        mVideoPlayer = videoPlayer;

        mVideoPanel.setActionsListener(getVideoActionsListener());
    }

    /**
     * Exceptions from the second panel setup block are only logged. One from prepareVideo stops
     * the presenter and reaches the callbacks' onError, as a player error does.
     */
    public void start(Context context, SourceInfo sourceInfo, PlaybackPosition playbackPosition,
                      boolean autoplay, Callbacks callbacks, DrmInfo drmInfo,
                      boolean isLooping, int windowId) {
        Loggi.d(TAG, "Start playing video from video data: [" + sourceInfo + "]");
        // Stored before prepareVideo because onPrepared reads both values when it fires.
        mPlaybackPosition = playbackPosition;
        mAutoPlayback = autoplay;

        // Set before anything can fail, so the error path below reaches the new callbacks or the
        // no-op ones.
        setCallbacks(callbacks);

        mVideoPanel.show();
        mVideoPanel.showEmptyState();
        mVideoPlayer.setCallbacksListener(getVideoPlayerListener());

        try {
            mVideoPanel.show();
            // Only ad controls have their advert label hidden; other panel types skip this call.
            if (mVideoPanel instanceof AdVideoControlsView){
                mVideoPanel.hideAdvertLabel();
            }
            mVideoPanel.showEmptyState();
            mVideoPlayer.setCallbacksListener(getVideoPlayerListener());
        } catch (Exception e) {
            Loggi.d(TAG, e.toString());
        }
        try {
            // A non-empty resume position is passed as the restart flag; an empty position gives
            // isRestart false.
            mVideoPlayer.prepareVideo(context, !playbackPosition.isEmpty(),
                    isLooping, sourceInfo, drmInfo, windowId);
        } catch (Exception e) {
            Loggi.d(TAG, "start() error=" + e.getMessage());
            // stop detaches the listener, stops the player, removes the panel and cancels the
            // timer before the error reaches the callbacks.
            stop();
            mCallbacks.onError(e);
        }
    }

    /**
     * The listener is cleared before the player stops; the panel is then gone and the pending hide
     * is cancelled, so the timer cannot fire on a stopped panel.
     */
    public void stop() {
        mVideoPlayer.setCallbacksListener(null);
        mVideoPlayer.stop();
        mVideoPanel.gone();
        stopPanelTimer();
    }

    /**
     * Cancels the hide timer so the controls stay visible; the panel's pause state is set by the
     * player's onPause event, not here.
     */
    public void pause() {
        mVideoPlayer.pause();
        stopPanelTimer();
    }

    protected void setCallbacks(Callbacks callback) {
        mCallbacks = callback == null ? emptyCallbacksListener : callback;
    }

    protected Callbacks getCompletionListener() {
        return mCallbacks;
    }

    /**
     * Each call builds a new instance; both factories are protected, so a subclass can override
     * them to supply its own listener types.
     */
    protected VideoPlayerListener getVideoPlayerListener() {
        return new VideoPlayerListener();
    }

    protected VideoPanel.Actions getVideoActionsListener() {
        return new VideoPanelActionsListener();
    }

    /**
     * Removing first leaves at most one pending hide, so each call restarts the full delay; calls
     * at 0 ms and 2000 ms hide the panel at 5000 ms, not 3000 ms.
     */
    private void startPanelTimer() {
        mHandler.removeCallbacks(mHidePanelTimer);
        mHandler.postDelayed(mHidePanelTimer, HIDE_PANEL_TIME_IN_MILLIS);
    }

    private void stopPanelTimer() {
        mHandler.removeCallbacks(mHidePanelTimer);
    }

    /**
     * Click methods fire before the presenter acts on the player; the other methods mirror player
     * events.
     */
    public interface Callbacks {

        void onSeek(int seekTime);

        void onCompletion();

        /**
         * Takes current time before total, the reverse of the player's updateTimeInfo order, which
         * the presenter swaps when forwarding.
         */
        void updateTime(int currentTime, int totalTime);

        void updateSkipTime(int skipTime, int totalTime);

        void onStart();

        void onError(Exception e);

        void onStopClick();

        void onPauseClick();

        void onPlayClick();

        void onNextClick();

        void onQualityClick();

        void showQualityControl(List<Quality> availableQualities);

        void updateBufferingInfo(int bufferPercent);

        void onPreviousClick();

        void onMute(boolean isMute);

        void updateMuteState(boolean isVolumeEnable);

        void onMetadataUpdate(Metadata metadata, String interactionId);

    }

    /**
     * Turns player events into panel states and callback calls; start attaches it to the player
     * and stop detaches it.
     */
    protected class VideoPlayerListener implements PlayerCallbacks {

        @Override
        public void onPreparing() {
            Loggi.d(TAG, "onPreparing()");
            mVideoPanel.showLoading();
        }

        @Override
        public void onPrepared() {
            Loggi.d(TAG, "onPrepared()");
            mVideoPanel.hideLoading();

            // The seek runs before start, so playback begins at the saved position.
            if (!mPlaybackPosition.isEmpty()) {
                mVideoPlayer.seekTo(mPlaybackPosition);
            }

            if (mAutoPlayback) {
                // Skips start when the player already reports STARTED, so a repeated onPrepared
                // does not restart it.
                if (mVideoPlayer.getCurrentState() != VideoPlayer.State.STARTED) {
                    mVideoPlayer.start();
                }
            } else {
                mVideoPanel.showPauseState();
            }
        }

        @Override
        public void onStarted() {
            Loggi.d(TAG, "onStarted()");
            mVideoPanel.showPlayState();
            startPanelTimer();
            // Only onStarted notifies the callbacks' onStart; onResume changes the panel and timer
            // alone.
            mCallbacks.onStart();
        }

        @Override
        public void onResume() {
            Loggi.d(TAG, "play");
            mVideoPanel.showPlayState();
            startPanelTimer();
        }

        @Override
        public void onPause() {
            Loggi.d(TAG, "pause");
            mVideoPanel.showPauseState();
            stopPanelTimer();
        }

        @Override
        public void onStartSeek() {
            Loggi.d(TAG, "start seek");
            mSeekInProgress = true;
            mVideoPanel.showSeekState();
        }

        @Override
        public void onSeekComplete() {
            Loggi.d(TAG, "seek complete");
            mSeekInProgress = false;
            // Only STARTED restarts the hide timer; in any state other than STARTED or PAUSED the
            // seek state stays on screen.
            if (mVideoPlayer.getCurrentState() == VideoPlayer.State.STARTED) {
                mVideoPanel.showPlayState();
                startPanelTimer();
            } else if (mVideoPlayer.getCurrentState() == VideoPlayer.State.PAUSED) {
                mVideoPanel.showPauseState();
            }
        }

        @Override
        public void onMetadataUpdate(Metadata metadata, String interactionId) {
            Loggi.d(TAG, "onMetadataUpdate()");
            mCallbacks.onMetadataUpdate(metadata, interactionId);
        }

        @Override
        public void onPlaybackComplete() {
            Loggi.d(TAG, "playback complete");
            // stop runs first, so by the time the callbacks hear of completion the panel is gone
            // and the listener is detached.
            stop();
            mCallbacks.onCompletion();
        }

        @Override
        public void onError(Exception exception) {
            Loggi.d(TAG, "video player error");
            stop();
            mCallbacks.onError(exception);
        }

        @Override
        public void updateTimeInfo(int totalTime, int currentTime) {

            // The logged values use integer division by 1000, so 65400 logs as 65; the panel and
            // the callbacks get the raw values.
            Loggi.d(TAG, "updateTimeInfo() time info: " + currentTime / 1000 + " / " + totalTime / 1000);
            mVideoPanel.setTimeInfo(totalTime, currentTime);
            mCallbacks.updateTime(currentTime, totalTime);
        }

        @Override
        public void updateBufferingInfo(int bufferPercent) {
            Loggi.d(TAG, "updateBufferingInfo() buffer = " + bufferPercent);

            // The callbacks get the raw value and the panel gets a checked one: anything outside
            // 0..100, such as -1 or 150, shows as 0, not as the nearest bound.
            mCallbacks.updateBufferingInfo(bufferPercent);

            if (bufferPercent < 0 || bufferPercent > 100) {
                mVideoPanel.setBufferInfo(0);
            } else {
                mVideoPanel.setBufferInfo(bufferPercent);
            }

        }

        @Override
        public void onMute(boolean isMute) {
            Loggi.d(TAG, "onMute() mute = " + isMute);
            mVideoPanel.showMuteState(isMute);
            if (mCallbacks != null) {
                mCallbacks.onMute(isMute);
            }
        }

    }

    protected class VideoPanelActionsListener implements VideoPanel.Actions {

        /**
         * Records whether the panel was already visible when the touch began; the release handler
         * uses it to hide an already open panel quickly.
         */
        private boolean startInteractionWithVisiblePanel;

        @Override
        public void onPlayClick() {

            // Each click handler tells the callbacks first and then acts on the player.
            if (mCallbacks != null) {
                mCallbacks.onPlayClick();
            }

            mVideoPlayer.start();
        }

        @Override
        public void onPauseClick() {

            if (mCallbacks != null) {
                mCallbacks.onPauseClick();
            }

            mVideoPlayer.pause();

        }

        @Override
        public void onStopClick() {
            if (mCallbacks != null) {
                mCallbacks.onStopClick();
            }

            mVideoPlayer.stop();
        }

        @Override
        public void onSeek(int position) {
            if (mCallbacks != null) {
                mCallbacks.onSeek(position);
            }

            mVideoPlayer.seekTo(position);
        }

        @Override
        public void onQualityClick() {

            // Only informs the callbacks and gives them the player's qualities; the player itself
            // is not changed, and with no callbacks nothing happens.
            if (mCallbacks != null) {
                mCallbacks.onQualityClick();
                mCallbacks.showQualityControl(mVideoPlayer.getAvailableQualities());
            }
        }

        @Override
        public void onNextClick() {
            if (mCallbacks != null) {
                mCallbacks.onNextClick();
            }

            mVideoPlayer.next();
        }

        @Override
        public void onPreviousClick() {
            if (mCallbacks != null) {
                mCallbacks.onPreviousClick();
            }

            mVideoPlayer.previous();
        }

        @Override
        public void onStartInteractionWithPanel() {
            // Captured before the panel state changes, so the release handler can tell whether
            // this touch opened the panel.
            startInteractionWithVisiblePanel = mVideoPanel.isVisible();

            // Touch cancels any pending hide so the panel stays up while it is in use.
            stopPanelTimer();

            if (mSeekInProgress) {
                mVideoPanel.showSeekState();
            } else {
                // States other than the three listed leave the panel as it is.
                switch (mVideoPlayer.getCurrentState()) {
                    case STARTED:
                        mVideoPanel.showPlayState();
                        break;
                    case PAUSED:
                        mVideoPanel.showPauseState();
                        break;
                    case STOPPED:
                        mVideoPanel.showStopState();
                        break;
                }
            }
        }

        @Override
        public void onStopInteractionWithPanel(boolean movedToOutOfBounds) {
            // Releasing the panel during a seek keeps the seek state and starts no timer;
            // onSeekComplete restarts the timer if the player is STARTED.
            if (mSeekInProgress) {
                mVideoPanel.showSeekState();
            } else if (mVideoPlayer.getCurrentState() == VideoPlayer.State.STARTED) {
                // Отработка ситуации когда в данный момент взаимодействие пальцем со слайдером
                // прогресса (вывод панели видимым) происходило на открытой панели и по панели
                // больше не тыкали и с панели ушли, то запускается таймер скрытия панели, чтобы она
                // исчезла
                if (startInteractionWithVisiblePanel && movedToOutOfBounds) {
                    mHandler.removeCallbacks(mHidePanelTimer);
                    // A 100 ms delay instead of the usual one, so the panel hides almost at once;
                    // the runnable still checks for STARTED.
                    mHandler.postDelayed(mHidePanelTimer, 100);
                } else {
                    // Any other release while STARTED shows the play state and waits the full
                    // delay; when the player is not STARTED, no timer is started and the panel
                    // stays up.
                    mVideoPanel.showPlayState();
                    startPanelTimer();
                }
            }
        }

    }
}
