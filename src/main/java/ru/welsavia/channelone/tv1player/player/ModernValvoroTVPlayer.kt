/*
 * Plays the four advertising slots (pre-roll, mid-roll, pause-roll and post-roll) of a stream
 * player through the ad SDK's AdViewer objects. The init methods build one AdViewer per URL and
 * fill one queue per slot. A tryShow method then polls the queue and plays ads one after another
 * in coroutines until the queue runs dry or the mid-roll time is used up. A finish method then
 * restores main-content tracking, heartbeats and the stream. Per-slot VAST and overlay listeners
 * turn SDK events into tracking calls and host callbacks, and they share the ad-playing flag, the
 * mid-roll budget and the post-roll result with the slot methods.
 */
package ru.welsavia.channelone.tv1player.player

import android.view.ViewGroup

import com.google.android.exoplayer2.ui.PlayerView

import java.util.Queue
import java.util.concurrent.ConcurrentLinkedQueue

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import ru.welsavia.channelone.tv1player.player.model.AdType
import ru.welsavia.channelone.tv1player.player.model.ValvoroPlayerMetaInfo
import ru.welsavia.channelone.tv1player.tracker.internal.ValvoroStatiscticCallbacks
import ru.welsavia.channelone.tv1player.util.Loggi
import ru.valvoro.ctc_android_adsdk.AdViewer
import ru.valvoro.ctc_android_adsdk.adSettings.AdSettings
import ru.valvoro.ctc_android_adsdk.adSettings.ComplexSettings
import ru.valvoro.ctc_android_adsdk.adSettings.VastProcessingListener
import ru.valvoro.ctc_android_adsdk.view.AdSDKVastViewOverlay
import ru.valvoro.ctc_android_adsdk.view.OverlayTrackingListener
import ru.valvoro.models.Ad
import ru.valvoro.models.Creative

/**
 * Slot flow per type: init fills a queue, tryShow starts it, showIfNeed chains the ads, and finish
 * closes the slot; listeners run alongside each ad.
 */
@Suppress("LongParameterList", "TooManyFunctions")
internal class ModernValvoroTVPlayer(
    adVideoPanel: AdVideoPanel,
    videoPanel: VideoPanel,
    urlType: ValvoroPlayerMetaInfo.UrlType,
    userAgent: String,
    valvoroTrackerCallbacks: ValvoroStatiscticCallbacks?,
    private val parentView: ViewGroup,
    mainVideoContainer: PlayerView
) : ValvoroTVPlayer(
    adVideoPanel,
    videoPanel,
    urlType,
    userAgent,
    mainVideoContainer,
    valvoroTrackerCallbacks
) {
    /**
     * Each slot has its own concurrent queue because the init methods clear and refill the queues
     * while coroutines poll them; poll returning null on an empty queue is the signal that ends a
     * slot.
     */
    private val preRollAdViewers: Queue<AdViewer> = ConcurrentLinkedQueue()
    private val midRollAdViewers: Queue<AdViewer> = ConcurrentLinkedQueue()
    private val pauseRollAdViewers: Queue<AdViewer> = ConcurrentLinkedQueue()
    private val postRollAdViewers: Queue<AdViewer> = ConcurrentLinkedQueue()
    /**
     * Recomputed after each mid-roll ad is processed, and reset to true when the pre-roll slot
     * finishes; the first ad of a mid-roll block is polled without checking this flag.
     */
    private var canPlayMidRoll: Boolean = true
    /** An ad of the current post-roll slot has played to its end; the slot reports once, when it ends. */
    private var postRollCompleted = false

    /**
     * Shared by every pre-roll AdViewer, so each callback here applies to whichever pre-roll ad
     * the SDK is currently handling.
     */
    private val preRollVastProcessingListener = object : VastProcessingListener {
        override fun gotWrapperAd(ad: Ad.Wrapper, vastSessionId: String) {
            Loggi.d("PREROLL $ad has wrapper")
        }

        override fun gotErrorWhileUnwrap(ad: Ad.Wrapper, error: Throwable, vastSessionId: String) {
            Loggi.w("PREROLL $ad has wrapping error")
            // A failed unwrap is both tracked and reported to the host as a pre-roll error, but
            // the slot chain still moves on to the next queued ad.
            trackCreativeError(AdType.PREROLL, error)
            completionCallbacksListener.onPreRollError()
        }

        override fun gotNoBannerWhileUnwrap(ad: Ad.Wrapper, vastSessionId: String) {
            Loggi.w("PREROLL wrapper $ad has nobanner")
        }

        override fun startPlayingAd(ad: Ad.InLine, vastSessionId: String) {
            Loggi.w("PREROLL $ad is start playing")
            trackCreativeStart(AdType.PREROLL)
            setTrackerToAdState()
            completionCallbacksListener.onPreRollStarted(ad.id)
            // Pre-roll is the first thing shown, so its start may stand in for the first-play
            // event; the base method decides whether it is needed.
            trackFirstPlayOrAdIfNeed()
            // The TNS heartbeat is started during pre-roll only when the data source allows
            // heartbeats during ads; otherwise it stays off until main content begins.
            if (playerDataSource.isEnableTnsHeartbeatDuringAds) {
                startHeartbeatTns()
            }
            mIsAdPlaying = true
        }

        override fun endPlayingAd(ad: Ad.InLine, vastSessionId: String) {
            Loggi.d("PREROLL $ad playing is finished")
            trackCreativeEnd(AdType.PREROLL)
            completionCallbacksListener.onPreRollCompleted()
        }

        override fun endProcessingAd(ad: Ad.InLine, vastSessionId: String) {
            Loggi.d("PREROLL $ad processing is finished")
            trackCreativeRequest(AdType.PREROLL)
        }
    }

    private val midRollVastProcessingListener = object : VastProcessingListener {
        override fun gotWrapperAd(ad: Ad.Wrapper, vastSessionId: String) {
            Loggi.d("MIDROLL $ad has wrapper")
        }

        override fun gotErrorWhileUnwrap(ad: Ad.Wrapper, error: Throwable, vastSessionId: String) {
            Loggi.w("MIDROLL $ad has wrapping error")
            completionCallbacksListener.onMidRollError()
            trackCreativeError(AdType.MIDROLL, error)
        }

        override fun gotNoBannerWhileUnwrap(ad: Ad.Wrapper, vastSessionId: String) {
            Loggi.w("MIDROLL wrapper $ad has nobanner")
        }

        override fun startPlayingAd(ad: Ad.InLine, vastSessionId: String) {
            Loggi.w("MIDROLL $ad is start playing")
            mIsAdPlaying = true
            // The mid-roll interrupts running content, so content tracking is closed and both
            // heartbeats and the stream player are stopped before the ad is reported as started.
            ifNeedTrackMainContentEnd()
            // The TNS heartbeat is kept alive through the ad only when the data source allows
            // heartbeats during ads; the other heartbeat is always stopped.
            if (!playerDataSource.isEnableTnsHeartbeatDuringAds) {
                stopHeartbeatTns()
            }
            stopHeartbeat()
            disableStreamPlayer()
            trackCreativeStart(AdType.MIDROLL)
            setTrackerToAdState()
            completionCallbacksListener.onMidRollStarted(ad.id)
        }

        override fun endPlayingAd(ad: Ad.InLine, vastSessionId: String) {
            Loggi.d("MIDROLL $ad playing is finished")
            completionCallbacksListener.onMidRollCompleted()
            trackCreativeEnd(AdType.MIDROLL)
        }

        override fun endProcessingAd(ad: Ad.InLine, vastSessionId: String) {
            Loggi.d("MIDROLL $ad processing is finished")
            trackCreativeRequest(AdType.MIDROLL)
            // Only linear creatives consume the mid-roll budget; each one subtracts its duration
            // times 1000. For example, a budget of 30000 minus a 15-second creative leaves 15000,
            // and a second 15-second creative leaves 0.
            ad.creatives.forEach { creative ->
                when (creative) {
                    is Creative.Linear -> midRollInsertDuration -= creative.duration*1000
                    else -> return@forEach
                }
            }
            // At a remaining budget of 0 or below, the chain in showMidRollIfNeed stops polling,
            // and the next finished ad ends the block.
            canPlayMidRoll = midRollInsertDuration > 0
        }
    }

    private val pauseRollVastProcessingListener = object : VastProcessingListener {
        override fun gotWrapperAd(ad: Ad.Wrapper, vastSessionId: String) {
            Loggi.d("PAUSEROLL $ad has wrapper")
        }

        override fun gotErrorWhileUnwrap(ad: Ad.Wrapper, error: Throwable, vastSessionId: String) {
            Loggi.w("PAUSEROLL $ad has wrapping error")
            trackCreativeError(AdType.PAUSEROLL, error)
            completionCallbacksListener.onPauseRollError()
        }

        override fun gotNoBannerWhileUnwrap(ad: Ad.Wrapper, vastSessionId: String) {
            Loggi.w("PAUSEROLL $ad wrapper has nobanner")
        }

        // The pause-roll disables the stream player and, unless heartbeats are allowed during ads,
        // stops the TNS heartbeat; the other heartbeat is left running.
        override fun startPlayingAd(ad: Ad.InLine, vastSessionId: String) {
            Loggi.w("PAUSEROLL ad $ad is start playing")
            mIsAdPlaying = true
            trackCreativeStart(AdType.PAUSEROLL)
            setTrackerToAdState()
            completionCallbacksListener.onPauseRollStarted(ad.id)
            if (!playerDataSource.isEnableTnsHeartbeatDuringAds) {
                stopHeartbeatTns()
            }
            disableStreamPlayer()
        }

        override fun endPlayingAd(ad: Ad.InLine, vastSessionId: String) {
            Loggi.d("PAUSEROLL $ad playing is finished")
            trackCreativeEnd(AdType.PAUSEROLL)
            completionCallbacksListener.onPauseRollCompleted()
        }

        override fun endProcessingAd(ad: Ad.InLine, vastSessionId: String) {
            Loggi.d("PAUSEROLL $ad processing is finished")
            trackCreativeRequest(AdType.PAUSEROLL)
        }
    }

    private val postRollVastProcessingListener = object : VastProcessingListener {
        override fun gotWrapperAd(ad: Ad.Wrapper, vastSessionId: String) {
            Loggi.d("POSTROLL ad $ad has wrapper")
        }

        override fun gotErrorWhileUnwrap(ad: Ad.Wrapper, error: Throwable, vastSessionId: String) {
            Loggi.w("POSTROLL ad $ad has wrapping error")
            // There is no host error callback here; the post-roll reports a single result when the
            // slot finishes.
            trackCreativeError(AdType.POSTROLL, error)
        }

        override fun gotNoBannerWhileUnwrap(ad: Ad.Wrapper, vastSessionId: String) {
            Loggi.w("POSTROLL ad $ad wrapper has nobanner")
        }

        override fun startPlayingAd(ad: Ad.InLine, vastSessionId: String) {
            Loggi.w("POSTROLL ad $ad is start playing")
            mIsAdPlaying = true
            trackCreativeStart(AdType.POSTROLL)
            setTrackerToAdState()
            completionCallbacksListener.onPostRollStarted(ad.id)
        }

        override fun endPlayingAd(ad: Ad.InLine, vastSessionId: String) {
            Loggi.d("POSTROLL ad $ad playing is finished")
            trackCreativeEnd(AdType.POSTROLL)
            postRollCompleted = true
        }

        override fun endProcessingAd(ad: Ad.InLine, vastSessionId: String) {
            Loggi.d("POSTROLL ad $ad processing is finished")
            trackCreativeRequest(AdType.POSTROLL)
        }
    }

    /**
     * Overlay button callbacks for pre-roll ads; a close and a skip are tracked the same way, as a
     * creative skip.
     */
    private val preRollVastViewProcessingListener = object : OverlayTrackingListener {
        override fun trackOnClose() {
            Loggi.d("Click on close PREROLL advert")
            trackCreativeSkip(AdType.PREROLL)
        }

        override fun trackGoTo() {
            Loggi.d("Click on PREROLL advert")
            trackAdvertClick(AdType.PREROLL)
            completionCallbacksListener.onPreRollPaused()
            // trackGoTo receives no target URL, so the host gets this placeholder constant instead
            // of the real click-through link.
            completionCallbacksListener.onClickThrough(UNKNOWN_URL)
        }

        override fun trackOnPlay() {
            Loggi.d("Click on play PREROLL advert")
        }

        override fun trackOnSkip() {
            Loggi.d("Click on skip PREROLL advert")
            trackCreativeSkip(AdType.PREROLL)
        }
    }

    /**
     * Same handling as the pre-roll overlay, reported under the mid-roll type and mid-roll pause
     * callback.
     */
    private val midRollVastViewProcessingListener = object : OverlayTrackingListener {
        override fun trackOnClose() {
            Loggi.d("Click on close MIDROLL advert")
            trackCreativeSkip(AdType.MIDROLL)
        }

        override fun trackGoTo() {
            Loggi.d("Click on MIDROLL advert")
            trackAdvertClick(AdType.MIDROLL)
            completionCallbacksListener.onMidRollPaused()
            completionCallbacksListener.onClickThrough(UNKNOWN_URL)
        }

        override fun trackOnPlay() {
            Loggi.d("Click on play MIDROLL advert")
        }

        override fun trackOnSkip() {
            Loggi.d("Click on skip MIDROLL advert")
            trackCreativeSkip(AdType.MIDROLL)
        }
    }

    /**
     * Same handling as the pre-roll overlay, reported under the pause-roll type and pause-roll
     * pause callback.
     */
    private val pauseRollVastViewProcessingListener = object : OverlayTrackingListener {
        override fun trackOnClose() {
            Loggi.d("Click on close PAUSEROLL advert")
            trackCreativeSkip(AdType.PAUSEROLL)
        }

        override fun trackGoTo() {
            Loggi.d("Click on PAUSEROLL advert")
            trackAdvertClick(AdType.PAUSEROLL)
            completionCallbacksListener.onPauseRollPaused()
            completionCallbacksListener.onClickThrough(UNKNOWN_URL)
        }

        override fun trackOnPlay() {
            Loggi.d("Click on play PAUSEROLL advert")
        }

        override fun trackOnSkip() {
            Loggi.d("Click on skip PAUSEROLL advert")
            trackCreativeSkip(AdType.PAUSEROLL)
        }
    }

    /**
     * Same handling as the pre-roll overlay, reported under the post-roll type and post-roll pause
     * callback.
     */
    private val postRollVastViewProcessingListener = object : OverlayTrackingListener {
        override fun trackOnClose() {
            Loggi.d("Click on close POSTROLL advert")
            trackCreativeSkip(AdType.POSTROLL)
        }

        override fun trackGoTo() {
            Loggi.d("Click on POSTROLL advert")
            trackAdvertClick(AdType.POSTROLL)
            completionCallbacksListener.onPostRollPaused()
            completionCallbacksListener.onClickThrough(UNKNOWN_URL)
        }

        override fun trackOnPlay() {
            Loggi.d("Click on play POSTROLL advert")
        }

        override fun trackOnSkip() {
            Loggi.d("Click on skip POSTROLL advert")
            trackCreativeSkip(AdType.POSTROLL)
        }
    }
    /**
     * Rebuilds the pre-roll and post-roll queues from scratch, with one AdViewer and one fresh
     * overlay per URL, in list order. A null list leaves its queue empty.
     */
    override fun initOutOfStreamAdManagers(preRollUrls: List<String>?, postRollUrls: List<String>?): Boolean {
        preRollAdViewers.clear()
        // Becomes true only if at least one pre-roll viewer was queued; an empty or null pre-roll
        // list returns false.
        var isPreRollAdCorrect = false
        preRollUrls?.forEach { url ->
            url ?: return@forEach
            val preRollSettings = initAdSettings(AdType.PREROLL)
            val preRollAdViewer = AdViewer(
                adSettings = preRollSettings,
                url = url
            )
            preRollAdViewers.add(preRollAdViewer)
            isPreRollAdCorrect = true
        }

        // Post-roll URLs do not affect the return value.
        postRollAdViewers.clear()
        postRollUrls?.forEach { url ->
            url ?: return@forEach
            val postRollSettings = initAdSettings(AdType.POSTROLL)
            val postRollAdViewer = AdViewer(
                adSettings = postRollSettings,
                url = url
            )
            postRollAdViewers.add(postRollAdViewer)
        }
        return isPreRollAdCorrect
    }

    /**
     * Called again by finishPauseRollSlot with the data source's URLs, so every pause starts with
     * the full set of pause-roll ads.
     */
    override fun initPauseAdManagers(pauseRollUrls: List<String>?) {
        pauseRollAdViewers.clear()
        pauseRollUrls?.forEach { url ->
            url ?: return@forEach
            val pauseRollSettings = initAdSettings(AdType.PAUSEROLL)
            val pauseRollAdViewer = AdViewer(
                adSettings = pauseRollSettings,
                url = url
            )
            pauseRollAdViewers.add(pauseRollAdViewer)
        }
    }

    /**
     * Called again by finishMidRollSlot with the data source's URLs, so each mid-roll block starts
     * with the full list.
     */
    override fun initMidAdManagers(midRollUrls: List<String>?) {
        midRollAdViewers.clear()
        midRollUrls?.forEach { url ->
            url ?: return@forEach
            val midRollSettings = initAdSettings(AdType.MIDROLL)
            val midRollAdViewer = AdViewer(
                adSettings = midRollSettings,
                url = url
            )
            midRollAdViewers.add(midRollAdViewer)
        }
    }

    /**
     * With no pre-roll queued, main video is shown at once, and no slot-complete tracking or
     * tracker state change takes place.
     */
    override fun tryShowPreRollSlot(autoPlaybackStream: Boolean) {
        if (preRollAdViewers.isEmpty()) {
            showMainVideo(autoPlaybackStream, true)
        } else {
            val preRollAdViewer = preRollAdViewers.poll()
            showPreRollIfNeed(preRollAdViewer, autoPlaybackStream)
        }
    }

    /**
     * Recurses once per ad. A null argument means the queue is empty, and the slot finishes on
     * whichever thread made that call: the caller's thread for an empty start, or the coroutine's
     * thread after the last ad.
     */
    private fun showPreRollIfNeed(currentAd: AdViewer?, autoPlaybackStream: Boolean) {
        if (currentAd != null) {
            // GlobalScope.launch without a dispatcher runs on Dispatchers.Default, and the
            // coroutine is not tied to this player's lifetime.
            GlobalScope.launch {
                // Plays the ad, then moves on to the next one in the slot
                currentAd.play(parentView)
                showPreRollIfNeed(preRollAdViewers.poll(), autoPlaybackStream)
            }
        } else {
            finishPreRollSlot(autoPlaybackStream)
        }
    }

    /**
     * Resets the mid-roll gate, marks the pre-roll slot complete, moves the tracker to preparing
     * and clears the ad flag before main video is shown.
     */
    private fun finishPreRollSlot(autoPlaybackStream: Boolean) {
        canPlayMidRoll = true
        trackAdSlotComplete(AdType.PREROLL)
        setTrackerToPreparingState()
        mIsAdPlaying = false
        showMainVideo(
            autoPlaybackStream,
            true,
        )
    }

    /**
     * Blocks arriving while the player is not in STARTED state are dropped entirely; no tracking
     * is done and the queue is kept.
     */
    override fun tryShowMidRollSlot(duration: Double) {
        if (state != VideoPlayer.State.STARTED) {
            Loggi.d("Player status is not STARTED. Skip midroll ad block.")
            return
        }
        // The block's budget, which endProcessingAd reduces for each linear creative played.
        midRollInsertDuration = duration
        if (midRollAdViewers.isEmpty()) {
            finishMidRollSlot()
        } else {
            // The first queued ad always plays, even if canPlayMidRoll is still false from an
            // earlier block; its processing then recomputes the flag.
            val midRollAdViewer = midRollAdViewers.poll()
            showMidRollIfNeed(midRollAdViewer)
        }
    }

    private fun showMidRollIfNeed(currentAd: AdViewer?) {
        if (currentAd != null) {
            GlobalScope.launch {
                currentAd.play(parentView)
                // The block ends once its ads have used up the insert duration
                showMidRollIfNeed(if (canPlayMidRoll) midRollAdViewers.poll() else null)
            }
        } else {
            finishMidRollSlot()
        }
    }

    /**
     * Invalidates the budget, restores heartbeats and main-content tracking, and re-enables the
     * stream. It refills the queue before the next block so that ads skipped for lack of budget
     * come back.
     */
    private fun finishMidRollSlot() {
        midRollInsertDuration = -1.0
        mIsAdPlaying = false
        trackAdSlotComplete(AdType.MIDROLL)
        startHeartbeats()
        initMidAdManagers(playerDataSource.midRollUrls)
        setTrackerToMainContentState()
        enableStreamPlayer()
    }

    /**
     * An empty queue goes straight to finishPauseRollSlot, so the stream is re-enabled and main
     * video shown even when no ad played.
     */
    override fun tryShowPauseRollSlot() {
        if (pauseRollAdViewers.isEmpty()) {
            finishPauseRollSlot()
        } else {
            val pauseRollAd = pauseRollAdViewers.poll()
            showPauseRollIfNeed(pauseRollAd)
        }
    }

    private fun showPauseRollIfNeed(currentAd: AdViewer?) {
        if (currentAd != null) {
            GlobalScope.launch {
                currentAd.play(parentView)
                showPauseRollIfNeed(pauseRollAdViewers.poll())
            }
        } else {
            finishPauseRollSlot()
        }
    }

    /**
     * Unlike the mid-roll finish, this ends with showMainVideo, so playback resumes after the
     * pause ad.
     */
    private fun finishPauseRollSlot() {
        mIsAdPlaying = false
        trackAdSlotComplete(AdType.PAUSEROLL)
        startHeartbeats()
        enableStreamPlayer()
        initPauseAdManagers(playerDataSource.pauseRollUrls)
        showMainVideo(true, false)
    }

    /**
     * The flag is cleared per slot so a result from an earlier post-roll cannot carry over; the
     * post-roll queue is not refilled afterwards.
     */
    override fun tryShowPostRollSlot() {
        postRollCompleted = false
        if (postRollAdViewers.isEmpty()) {
            finishPostRollSlot()
        } else {
            val postRollAd = postRollAdViewers.poll()
            showPostRollIfNeed(postRollAd)
        }
    }

    private fun showPostRollIfNeed(currentAd: AdViewer?) {
        if (currentAd != null) {
            GlobalScope.launch {
                currentAd.play(parentView)
                showPostRollIfNeed(postRollAdViewers.poll())
            }
        } else {
            finishPostRollSlot()
        }
    }

    /**
     * If no ad ran to its end (an empty queue, or every ad failed), the host receives
     * onPostRollError rather than onPostRollCompleted.
     */
    private fun finishPostRollSlot() {
        mIsAdPlaying = false
        trackAdSlotComplete(AdType.POSTROLL)
        // The host moves on once the whole slot has ended: completed, or failed when no ad played.
        handler.post {
            if (postRollCompleted) completionCallbacksListener.onPostRollCompleted()
            else completionCallbacksListener.onPostRollError()
        }
    }

    /**
     * Only logs; the queues and viewers are left as they are.
     */
    override fun releaseAdManagers() {
        Loggi.d("Uses modern AD_SDK")
    }

    /**
     * Builds the settings for one AdViewer. Each viewer gets its own overlay wired to the slot's
     * overlay listener, while the VAST listener is shared by every viewer of the same slot type.
     */
    private fun initAdSettings(adType: AdType): AdSettings {
        val adSDKVastViewOverlay = when (adType) {
            AdType.PREROLL -> AdSDKVastViewOverlay(parentView.context).apply {
                setTrackingListener(preRollVastViewProcessingListener)
            }
            AdType.MIDROLL -> AdSDKVastViewOverlay(parentView.context).apply {
                setTrackingListener(midRollVastViewProcessingListener)
            }
            AdType.PAUSEROLL -> AdSDKVastViewOverlay(parentView.context).apply {
                setTrackingListener(pauseRollVastViewProcessingListener)
            }
            AdType.POSTROLL -> AdSDKVastViewOverlay(parentView.context).apply {
                setTrackingListener(postRollVastViewProcessingListener)
            }
        }
        val vastProcessingListener = when (adType) {
            AdType.PREROLL -> preRollVastProcessingListener
            AdType.MIDROLL -> midRollVastProcessingListener
            AdType.PAUSEROLL -> pauseRollVastProcessingListener
            AdType.POSTROLL -> postRollVastProcessingListener
        }
        // Settings are passed as lambdas, so the overlay created above is captured and returned to
        // the SDK on demand.
        return ComplexSettings(
            context = { this },
            activity = { parentView.context },
            vastProcessingListener = vastProcessingListener,
            vastView = { adSDKVastViewOverlay }
        )
    }

    /**
     * Holds the placeholder passed to onClickThrough by every overlay listener.
     */
    companion object {
        private const val UNKNOWN_URL = "unknown_url"
    }
}
