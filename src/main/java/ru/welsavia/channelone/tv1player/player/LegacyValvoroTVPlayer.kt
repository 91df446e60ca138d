/*
 * Each tryShow method gives playNext an iterator over its slot's URLs and an end action for that
 * slot type. playNext loads one VAST off the main thread and posts it back to play, which starts
 * the ad presenter with AdCallbacks or reports an error; completion or error then calls next.
 * postRollEnded and midRollInsertDuration carry state across one slot's ads.
 */
package ru.welsavia.channelone.tv1player.player

import com.google.android.exoplayer2.ui.PlayerView

import kotlin.concurrent.thread

import ru.welsavia.channelone.tv1player.player.model.AdType
import ru.welsavia.channelone.tv1player.player.model.SourceInfo
import ru.welsavia.channelone.tv1player.player.model.ValvoroPlayerMetaInfo
import ru.welsavia.channelone.tv1player.tracker.internal.ValvoroStatiscticCallbacks
import ru.welsavia.channelone.tv1player.util.PlaybackPosition
import ru.valvoro.models.Ad
import ru.valvoro.models.Creative
import ru.valvoro.models.Vast

/**
 * The default ad engine. Each ad URL of a slot is a VAST, fetched off the main thread with its
 * Wrappers followed; the InLine ad's linear media file plays in the player view under the ad
 * controls. A slot's ads play one after another and are reported as ModernValvoroTVPlayer reports
 * them; a broken VAST is the slot's error and the next ad follows.
 */
@Suppress("LongParameterList")
internal class LegacyValvoroTVPlayer(
    adVideoPanel: AdVideoPanel,
    videoPanel: VideoPanel,
    urlType: ValvoroPlayerMetaInfo.UrlType,
    userAgent: String,
    valvoroTrackerCallbacks: ValvoroStatiscticCallbacks?,
    mainVideoContainer: PlayerView
) : ValvoroTVPlayer(adVideoPanel, videoPanel, urlType, userAgent, mainVideoContainer, valvoroTrackerCallbacks) {

    private var preRollUrls = emptyList<String>()
    private var postRollUrls = emptyList<String>()
    private var pauseRollUrls = emptyList<String>()
    private var midRollUrls = emptyList<String>()
    /** A post-roll ad of the current slot has reported its completion or error. */
    private var postRollEnded = false
    private val adPlayer = VideoPlayer(context, userAgent)
    private val adPresenter = VideoPanelPresenter(adVideoPanel, adPlayer)

    /**
     * Null lists become empty; the result tells whether there is a pre-roll to play.
     */
    override fun initOutOfStreamAdManagers(preRollUrls: List<String>?, postRollUrls: List<String>?): Boolean {
        this.preRollUrls = preRollUrls.orEmpty()
        this.postRollUrls = postRollUrls.orEmpty()
        return this.preRollUrls.isNotEmpty()
    }

    override fun initPauseAdManagers(pauseRollUrls: List<String>?) {
        this.pauseRollUrls = pauseRollUrls.orEmpty()
    }

    override fun initMidAdManagers(midRollUrls: List<String>?) {
        this.midRollUrls = midRollUrls.orEmpty()
    }

    override fun tryShowPreRollSlot(autoPlaybackStream: Boolean) {
        // Without pre-roll URLs the slot callbacks are skipped and the main video starts directly.
        if (preRollUrls.isEmpty()) return showMainVideo(autoPlaybackStream, true)
        playNext(AdType.PREROLL, preRollUrls.iterator()) {
            trackAdSlotComplete(AdType.PREROLL)
            setTrackerToPreparingState()
            mIsAdPlaying = false
            showMainVideo(autoPlaybackStream, true)
        }
    }

    override fun tryShowMidRollSlot(duration: Double) {
        if (state != VideoPlayer.State.STARTED) return
        // The slot's budget, which play reduces by each ad's linear durations times 1000; -1 after
        // the slot ends.
        midRollInsertDuration = duration
        playNext(AdType.MIDROLL, midRollUrls.iterator()) {
            midRollInsertDuration = -1.0
            mIsAdPlaying = false
            trackAdSlotComplete(AdType.MIDROLL)
            startHeartbeats()
            setTrackerToMainContentState()
            enableStreamPlayer()
        }
    }

    override fun tryShowPauseRollSlot() = playNext(AdType.PAUSEROLL, pauseRollUrls.iterator()) {
        mIsAdPlaying = false
        trackAdSlotComplete(AdType.PAUSEROLL)
        startHeartbeats()
        enableStreamPlayer()
        showMainVideo(true, false)
    }

    override fun tryShowPostRollSlot() {
        // Reset per slot so the check below sees only this slot's ads.
        postRollEnded = false
        playNext(AdType.POSTROLL, postRollUrls.iterator()) {
            mIsAdPlaying = false
            trackAdSlotComplete(AdType.POSTROLL)
            // A slot that no ad completed or failed (no ad in the VAST) still lets the host move on.
            if (!postRollEnded) completionCallbacksListener.onPostRollCompleted()
        }
    }

    override fun releaseAdManagers() = adPresenter.stop()

    /** Plays the slot's next ad, or ends the slot; a mid-roll slot also ends once its budget is spent. */
    private fun playNext(type: AdType, urls: Iterator<String>, onSlotEnd: () -> Unit) {
        // Once the player is stopped nothing more is loaded or played, and the slot's end action
        // does not run.
        if (isStopped) return
        // && binds tighter than ||: the slot ends with no URLs left, or, for a mid-roll, once the
        // budget is 0 or below.
        if (!urls.hasNext() || type == AdType.MIDROLL && midRollInsertDuration <= 0) return onSlotEnd()
        val url = urls.next()
        // next resumes the same iterator, so each URL is tried at most once per slot.
        val next = { playNext(type, urls, onSlotEnd) }
        // Vast.load blocks on the network, so the chain loads on a new thread and the result is
        // posted through handler.
        thread {
            val vast = runCatching {
                var ad = Vast.load(url)
                // Each Wrapper's VASTAdTagURI is loaded in turn until an InLine ad or null; an
                // exception anywhere in the chain becomes the Result's failure.
                while (ad is Ad.Wrapper) ad = Vast.load(ad.vastAdTagUri)
                ad as Ad.InLine?
            }
            handler.post { if (!isStopped) play(type, vast, next) }
        }
    }

    private fun play(type: AdType, vast: Result<Ad.InLine?>, next: () -> Unit) {
        // A failed load is an ad error; an empty VAST (null) moves on to the next URL without any
        // callback.
        val ad = vast.getOrElse { return adError(type, it, next) } ?: return next()
        val linears = ad.creatives.filterIsInstance<Creative.Linear>()
        // The first linear with a media file plays, while every linear counts toward the mid-roll
        // budget.
        val media = linears.firstNotNullOfOrNull { it.mediaFileUrl }
            ?: return adError(type, IllegalStateException("No linear media file in $ad"), next)
        trackCreativeRequest(type)
        // E.g. a budget of 30000 and linears of 10 s and 15 s leave 5000, so one more ad may
        // start; after another 10 s ad it is -5000 and playNext ends the slot.
        if (type == AdType.MIDROLL) midRollInsertDuration -= linears.sumOf { it.duration * 1000 }
        adPlayer.setDisplay(mainVideoContainer)
        adPresenter.start(context, SourceInfo.createDifferentVideoSourceData(media),
            PlaybackPosition.getEmptyPlaybackPosition(), true, AdCallbacks(type, ad.id, next), null, false, 0)
    }

    private fun adError(type: AdType, error: Throwable, next: () -> Unit) {
        // onPostRollError by default already calls onPostRollCompleted, so the flag keeps the end
        // action from reporting completion again.
        if (type == AdType.POSTROLL) postRollEnded = true
        trackCreativeError(type, error)
        slot(type).error()
        next()
    }

    private fun slot(type: AdType) = completionCallbacksListener.let {
        when (type) {
            AdType.PREROLL -> Slot(it::onPreRollStarted, it::onPreRollPaused, it::onPreRollCompleted, it::onPreRollError)
            AdType.MIDROLL -> Slot(it::onMidRollStarted, it::onMidRollPaused, it::onMidRollCompleted, it::onMidRollError)
            AdType.PAUSEROLL ->
                Slot(it::onPauseRollStarted, it::onPauseRollPaused, it::onPauseRollCompleted, it::onPauseRollError)
            AdType.POSTROLL ->
                Slot(it::onPostRollStarted, it::onPostRollPaused, it::onPostRollCompleted, it::onPostRollError)
        }
    }

    private class Slot(
        val started: (String?) -> Unit,
        val paused: () -> Unit,
        val completed: () -> Unit,
        val error: () -> Unit
    )

    /** The ad video's presenter events; the panel's other actions reach the host as they are. */
    private inner class AdCallbacks(
        private val type: AdType,
        private val id: String?,
        private val next: () -> Unit
    ) : MainVideoCallbacks() {

        override fun onStart() {
            mIsAdPlaying = true
            // Mid- and pause-rolls interrupt the stream: they disable the stream player and stop
            // TNS heartbeats unless those are allowed during ads; a mid-roll first ends
            // main-content tracking and the heartbeat.
            val isInStream = type == AdType.MIDROLL || type == AdType.PAUSEROLL
            if (type == AdType.MIDROLL) {
                ifNeedTrackMainContentEnd()
                stopHeartbeat()
            }
            if (isInStream && !playerDataSource.isEnableTnsHeartbeatDuringAds) stopHeartbeatTns()
            if (isInStream) disableStreamPlayer()
            trackCreativeStart(type)
            setTrackerToAdState()
            slot(type).started(id)
            // Only a pre-roll counts as first play or ad here, and it starts TNS heartbeats when
            // they are allowed during ads.
            if (type == AdType.PREROLL) {
                trackFirstPlayOrAdIfNeed()
                if (playerDataSource.isEnableTnsHeartbeatDuringAds) startHeartbeatTns()
            }
        }

        override fun onCompletion() {
            trackCreativeEnd(type)
            // Set before the completed callback so the slot's end action does not report this
            // post-roll's completion again.
            if (type == AdType.POSTROLL) postRollEnded = true
            slot(type).completed()
            next()
        }

        override fun onError(e: Exception?) = adError(type, e ?: IllegalStateException("Ad playback error"), next)

        override fun onPlayClick() = Unit

        override fun onPauseClick() = slot(type).paused()
    }
}
