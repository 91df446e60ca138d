package ru.welsavia.channelone.tv1player.player

import android.content.Context
import android.os.Handler
import android.os.Looper

import com.google.android.exoplayer2.metadata.Metadata
import com.google.android.exoplayer2.ui.PlayerView

import ru.welsavia.channelone.tv1player.entities.Quality
import ru.welsavia.channelone.tv1player.player.model.AdType
import ru.welsavia.channelone.tv1player.player.model.PlayerDataSource
import ru.welsavia.channelone.tv1player.player.model.SourceInfo
import ru.welsavia.channelone.tv1player.player.model.ValvoroPlayerMetaInfo
import ru.welsavia.channelone.tv1player.tracker.internal.ValvoroStatiscticCallbacks
import ru.welsavia.channelone.tv1player.util.AdvertInjectionsRepository
import ru.welsavia.channelone.tv1player.util.RestrictionsRepository

/**
 * The base of both ad engines. It plays the main video through a VideoPanelPresenter, reports to
 * the tracker, polls the ad injection schedule (an ad break that begins is a mid-roll slot) and
 * the restrictions (blackouts), and leaves the ad slots to the engine. Engines may call in from
 * background threads, so the player work is posted to the main looper.
 */
@Suppress("LongParameterList", "TooManyFunctions", "UNUSED_PARAMETER")
abstract class ValvoroTVPlayer(
    adVideoPanel: AdVideoPanel,
    protected val videoPanel: VideoPanel,
    urlType: ValvoroPlayerMetaInfo.UrlType,
    userAgent: String,
    protected val mainVideoContainer: PlayerView,
    private val valvoroTrackerCallbacks: ValvoroStatiscticCallbacks?
) : ValvoroTvPlayerApi, ValvoroTvPlayerLifecycleBehaviour {

    protected lateinit var completionCallbacksListener: CompletionCallbacks
    protected lateinit var playerDataSource: PlayerDataSource
    @Volatile
    protected var mIsAdPlaying = false
    /** The mid-roll slot's budget in ms, drawn down by each ad's linear durations. */
    protected var midRollInsertDuration = -1.0
    protected val state: VideoPlayer.State
        get() = videoPlayer.currentState
    protected val context: Context
        get() = mainVideoContainer.context
    protected val handler = Handler(Looper.getMainLooper())
    protected var isStopped = false
        private set

    private val videoPlayer = VideoPlayer(context, userAgent)
    private val mainPresenter = VideoPanelPresenter(videoPanel, videoPlayer)
    private var isHidden = false
    private var isMainContentPlaying = false
    private var isInBlackout = false
    /** The blackout state that the main video was last started for; null before its first start. */
    private var mainVideoInBlackout: Boolean? = null
    private var lastInjectionStart = 0L
    private var mainVideoError: Exception? = null
    private val pauseRoll = Runnable {
        if (state == VideoPlayer.State.PAUSED && !mIsAdPlaying && !playerDataSource.pauseRollUrls.isNullOrEmpty()) {
            tryShowPauseRollSlot()
        }
    }

    /** Returns true when there is a pre-roll to show. */
    protected abstract fun initOutOfStreamAdManagers(preRollUrls: List<String>?, postRollUrls: List<String>?): Boolean

    protected abstract fun initPauseAdManagers(pauseRollUrls: List<String>?)

    protected abstract fun initMidAdManagers(midRollUrls: List<String>?)

    /** Shows the pre-rolls, then the main video. */
    protected abstract fun tryShowPreRollSlot(autoPlaybackStream: Boolean)

    /** Shows mid-rolls for [duration] ms of ads while the main video plays. */
    protected abstract fun tryShowMidRollSlot(duration: Double)

    protected abstract fun tryShowPauseRollSlot()

    protected abstract fun tryShowPostRollSlot()

    protected abstract fun releaseAdManagers()

    override fun start(dataSource: PlayerDataSource, callbacks: CompletionCallbacks, isHidden: Boolean) {
        playerDataSource = dataSource
        completionCallbacksListener = callbacks
        this.isHidden = isHidden
        initOutOfStreamAdManagers(dataSource.preRollAdUrls, dataSource.postRollAdUrls)
        initPauseAdManagers(dataSource.pauseRollUrls)
        initMidAdManagers(dataSource.midRollUrls)
        valvoroTrackerCallbacks?.initComplete(dataSource)
        tryShowPreRollSlot(dataSource.autoplay)
        val injections = dataSource.advertInjectionsRepository
        if (dataSource.isUsingAdInjections && injections != null) {
            poll(dataSource.restrictionRefreshPeriod.toLong()) { injections.load(::onInjections) }
        }
        val restrictions = dataSource.restrictionsRepository
        if (dataSource.restrictionsApiInfo.isValid && restrictions != null) {
            poll(dataSource.restrictionsApiInfo.refreshPeriod) { restrictions.load(::onRestrictions) }
        }
    }

    override fun stop() {
        isStopped = true
        handler.removeCallbacksAndMessages(null)
        mainPresenter.stop()
        releaseAdManagers()
        valvoroTrackerCallbacks?.stopHeartbeat()
        valvoroTrackerCallbacks?.stopHeartbeatTns()
    }

    override fun setDisplay(playerView: PlayerView) = videoPlayer.setDisplay(playerView)

    override fun setQuality(quality: Quality) = videoPlayer.setQuality(quality)

    override fun getCurrentWindowIndex() = videoPlayer.currentWindowIndex

    override fun getCurrentPlaybackPosition() = videoPlayer.currentPosition

    override fun setOnMetadataChangeListener(listener: VideoPlayer.OnMetadataChangeListener?) =
        videoPlayer.setOnMetadataChangeListener(listener)

    override fun setOnSkipNextListener(listener: VideoPlayer.OnSkipNextListener?) = videoPlayer.setOnSkipNextListener(listener)

    override fun setOnSkipPreviousListener(listener: VideoPlayer.OnSkipPreviousListener?) =
        videoPlayer.setOnSkipPreviousListener(listener)

    override fun setHiddenState(isHidden: Boolean) {
        this.isHidden = isHidden
    }

    override fun resumeFromBackground() {
        if (::playerDataSource.isInitialized && playerDataSource.autoContinuePlayback && !mIsAdPlaying) resumeMainVideo()
    }

    override fun hidePlayer() {
        if (state == VideoPlayer.State.STARTED) mainPresenter.pause()
    }

    /**
     * With [startFromSource] the main video starts from the data source (the replacement stream
     * during a blackout, nothing in a blackout without one); without it a paused main video goes on.
     */
    fun showMainVideo(autoPlaybackStream: Boolean, startFromSource: Boolean) = onMain {
        if (isStopped) return@onMain
        if (!startFromSource) return@onMain resumeMainVideo()
        mainVideoInBlackout = isInBlackout
        // A blackout without a replacement leaves the main video and its heartbeats stopped.
        val source = (if (isInBlackout) replacementSource() else playerDataSource.sourceInfo)
            ?: return@onMain track { stopHeartbeat(); stopHeartbeatTns() }
        mainPresenter.start(context, source, playerDataSource.playbackPosition, autoPlaybackStream && !isHidden,
            MainVideoCallbacks(), playerDataSource.drmInfo, false, 0)
    }

    /** Pauses and hides the main video for an ad. */
    protected fun disableStreamPlayer() = onMain {
        mainPresenter.pause()
        videoPanel.gone()
    }

    protected fun enableStreamPlayer() = onMain {
        if (isStopped) return@onMain
        videoPanel.show()
        if (mainVideoInBlackout == isInBlackout) return@onMain resumeMainVideo()
        mainPresenter.stop()
        showMainVideo(true, true)
    }

    fun trackMainContentError() = track { mainContentError(mainVideoError ?: IllegalStateException("Main content error")) }

    protected fun trackCreativeError(adType: AdType, error: Throwable) = track { creativeError(adType, error) }

    protected fun trackCreativeStart(adType: AdType) = track { creativeStart(adType) }

    protected fun trackCreativeEnd(adType: AdType) = track { creativeEnd(adType) }

    protected fun trackCreativeRequest(adType: AdType) = track { creativeRequest(adType) }

    protected fun trackCreativeSkip(adType: AdType) = track { creativeSkip(adType) }

    protected fun trackAdvertClick(adType: AdType) = track { advertClick(adType) }

    protected fun trackAdSlotComplete(adType: AdType) = track { adSlotComplete(adType) }

    protected fun trackFirstPlayOrAdIfNeed() = track { firstPlayOrAd() }

    protected fun setTrackerToAdState() = track { setAdState() }

    protected fun setTrackerToPreparingState() = track { setPreparingState() }

    protected fun setTrackerToMainContentState() = track { setMainContentState() }

    protected fun startHeartbeatTns() = track { startHeartbeatTns() }

    protected fun stopHeartbeatTns() = track { stopHeartbeatTns() }

    protected fun stopHeartbeat() = track { stopHeartbeat() }

    protected fun startHeartbeats() = track {
        startHeartbeat()
        startHeartbeatTns()
    }

    /** Tracks the end of the main content once while it plays. */
    protected fun ifNeedTrackMainContentEnd() = onMain {
        if (isMainContentPlaying) {
            isMainContentPlaying = false
            valvoroTrackerCallbacks?.contentEnd()
        }
    }

    private fun onMain(action: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) action() else handler.post(action)
    }

    /** A stopped player reports nothing more, though its engine may still finish a slot. */
    private fun track(event: ValvoroStatiscticCallbacks.() -> Unit) = onMain {
        if (!isStopped) valvoroTrackerCallbacks?.event()
    }

    private fun resumeMainVideo() {
        if (state != VideoPlayer.State.PAUSED) return
        isMainContentPlaying = true
        videoPlayer.setDisplay(mainVideoContainer)
        videoPlayer.start()
    }

    private fun replacementSource() = playerDataSource.restrictionsApiInfo.restrictionReplacementUrl
        ?.takeIf { it.isNotBlank() }?.let { SourceInfo.createDifferentVideoSourceData(it) }

    /** Runs [load] now and every [period] ms until stop(). */
    private fun poll(period: Long, load: () -> Unit) {
        handler.post(object : Runnable {
            override fun run() {
                load()
                handler.postDelayed(this, period)
            }
        })
    }

    private fun onInjections(injections: List<AdvertInjectionsRepository.Injection>) {
        val now = System.currentTimeMillis()
        val begun = injections.lastOrNull {
            it.start > lastInjectionStart && now >= it.start && now < it.start + it.duration * 1000
        } ?: return
        // A break met before the main video plays is taken at a later poll within the break.
        if (isStopped || state != VideoPlayer.State.STARTED) return
        lastInjectionStart = begun.start
        tryShowMidRollSlot(begun.duration * 1000)
    }

    private fun onRestrictions(restrictions: List<RestrictionsRepository.Restriction>) {
        val now = System.currentTimeMillis()
        val blackout = restrictions.any { now >= it.start && now < it.end }
        if (isStopped || blackout == isInBlackout) return
        isInBlackout = blackout
        val show = replacementSource() == null
        if (blackout) {
            completionCallbacksListener.onBlackoutStart(show)
            valvoroTrackerCallbacks?.blackoutStart()
        } else {
            completionCallbacksListener.onBlackoutFinish(show)
        }
        // While an ad plays or before the main video's first start, the slot's end starts the right source.
        if (mIsAdPlaying || mainVideoInBlackout == null) return
        mainPresenter.stop()
        showMainVideo(true, true)
    }

    /** The main video's presenter events, passed on to the host. */
    protected open inner class MainVideoCallbacks : VideoPanelPresenter.Callbacks {

        override fun onStart() {
            isMainContentPlaying = true
            completionCallbacksListener.onStartMainVideo()
            trackFirstPlayOrAdIfNeed()
            setTrackerToMainContentState()
            startHeartbeats()
        }

        override fun onCompletion() {
            ifNeedTrackMainContentEnd()
            stopHeartbeat()
            completionCallbacksListener.onMainVideoPlaybackCompleted()
            // The host moves on (next playlist item) when the post-roll slot completes, so an
            // empty slot completes at once.
            if (playerDataSource.postRollAdUrls.isNullOrEmpty()) {
                completionCallbacksListener.onPostRollCompleted()
            } else {
                tryShowPostRollSlot()
            }
        }

        override fun onError(e: Exception?) {
            mainVideoError = e
            valvoroTrackerCallbacks?.streamFail()
            stopHeartbeat()
            completionCallbacksListener.onMainVideoPlaybackError()
        }

        override fun onPlayClick() {
            handler.removeCallbacks(pauseRoll)
            completionCallbacksListener.onPlayClick()
            if (state == VideoPlayer.State.PAUSED) valvoroTrackerCallbacks?.pauseEnd()
        }

        override fun onPauseClick() {
            completionCallbacksListener.onPauseClick()
            handler.postDelayed(pauseRoll, playerDataSource.pauseRollDelayMillis.toLong())
        }

        override fun onSeek(seekTime: Int) = completionCallbacksListener.onSeek(seekTime)

        override fun onStopClick() = completionCallbacksListener.onStopClick()

        override fun onNextClick() = completionCallbacksListener.onNextClick()

        override fun onPreviousClick() = completionCallbacksListener.onPreviousClick()

        override fun onQualityClick() = completionCallbacksListener.onQualityClick()

        override fun showQualityControl(availableQualities: List<Quality>?) =
            completionCallbacksListener.showQualityControl(availableQualities)

        override fun onMute(isMute: Boolean) = completionCallbacksListener.onMute(isMute)

        override fun onMetadataUpdate(metadata: Metadata?, interactionId: String?) =
            completionCallbacksListener.onMetadataUpdate(metadata, interactionId)

        override fun updateTime(currentTime: Int, totalTime: Int) {}

        override fun updateSkipTime(skipTime: Int, totalTime: Int) {}

        override fun updateBufferingInfo(bufferPercent: Int) {}

        override fun updateMuteState(isVolumeEnable: Boolean) {}
    }
}
