/*
 * Turns the player's event callbacks into tracking GETs. Each callback picks one URL list from the
 * EventsInfo, and send() fills the Mustache placeholders from the current data source, playback
 * state and ad type before it enqueues one request per URL. Until initComplete stores a data
 * source, the geo and title placeholders become empty strings. The state setters only change what
 * later requests report under the state key. The two Heartbeat runnables repeat their own lists on
 * the main-thread handler until stopped.
 */
package ru.welsavia.channelone.tv1player.tracker.internal

import android.os.Handler
import android.os.Looper
import java.io.IOException
import java.net.URLEncoder
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import ru.welsavia.channelone.tv1player.player.model.AdType
import ru.welsavia.channelone.tv1player.player.model.PlayerDataSource
import ru.welsavia.channelone.tv1player.tracker.internal.model.Mustache
import ru.welsavia.channelone.tv1player.tracker.internal.model.TrackingInfo
import ru.welsavia.channelone.tv1player.util.Loggi

/**
 * Sends each event as GETs to the URLs of its EventsInfo list, Mustache keys replaced. It is called
 * on the main thread (the player base posts its reports there), and the heartbeat timers run on the
 * main looper too. The GETs themselves run on OkHttp's threads; their failures are only logged.
 */
class ValvoroStatisticTracker(trackingInfo: TrackingInfo) : ValvoroStatiscticCallbacks {

    /**
     * Every URL list comes from this one EventsInfo, which stays fixed for the tracker's life.
     */
    private val events = trackingInfo.eventsInfo
    /**
     * Both heartbeats post themselves to this handler, and stop() removes their pending posts from
     * the same handler.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * The two heartbeats are independent, each with its own URL list and period; the mapper gives
     * 30 000 ms when the config has no usable period.
     */
    private val heartbeat = Heartbeat(events.heartbeatTrackingUrls, trackingInfo.heartbeatPeriodMillis)
    private val heartbeatTns = Heartbeat(events.heartbeatTnsTrackingUrls, trackingInfo.heartbeatTnsPeriodMillis)
    private var dataSource: PlayerDataSource? = null
    /**
     * This string goes into the {{state}} placeholder, for example "ad" after setAdState and
     * "preparing" before any setter runs.
     */
    private var state = STATE_PREPARING
    /**
     * Records whether firstPlayOrAdUrls went out since the last initComplete.
     */
    private var isFirstPlayOrAdSent = false

    override fun initComplete(dataSource: PlayerDataSource) {
        this.dataSource = dataSource
        // Clearing the flag lets the first firstPlayOrAd after a new data source be sent again.
        isFirstPlayOrAdSent = false
        send(events.initCompleteTrackingUrls)
    }

    // The player reports every first play and ad; only the first of a session is sent.
    override fun firstPlayOrAd() {
        if (!isFirstPlayOrAdSent) {
            isFirstPlayOrAdSent = true
            send(events.firstPlayOrAdUrls)
        }
    }

    override fun creativeRequest(adType: AdType) = send(events.adRequestNoWrapperTrackingUrls, adType)

    override fun creativeStart(adType: AdType) = send(events.startCreativeTrackingUrls, adType)

    override fun creativeEnd(adType: AdType) = send(events.creativeEndTrackingUrls, adType)

    override fun creativeError(adType: AdType, error: Throwable) {
        // The error is only logged; the ad error URLs carry the ad type and none of the error's
        // detail.
        Loggi.e("Creative error, $adType", error)
        send(events.adsErrorTrackingUrls, adType)
    }

    override fun creativeSkip(adType: AdType) = send(events.adBlockSkipTrackingUrls, adType)

    override fun advertClick(adType: AdType) = send(events.advertClickTrackingUrls, adType)

    override fun adSlotComplete(adType: AdType) = send(events.adBlockEndTrackingUrls, adType)

    override fun setAdState() {
        state = STATE_AD
    }

    override fun setPreparingState() {
        state = STATE_PREPARING
    }

    override fun setMainContentState() {
        state = STATE_CONTENT
    }

    override fun startHeartbeat() = heartbeat.start()

    override fun stopHeartbeat() = heartbeat.stop()

    override fun startHeartbeatTns() = heartbeatTns.start()

    override fun stopHeartbeatTns() = heartbeatTns.stop()

    override fun pauseEnd() = send(events.pauseEndTrackingUrls)

    override fun contentEnd() = send(events.contentEndTrackingUrls)

    override fun mainContentError(error: Throwable) {
        Loggi.e("Main content error", error)
        send(events.errorTrackingUrls)
    }

    override fun streamFail() = send(events.streamFailUrls)

    override fun blackoutStart() = send(events.blackoutStartTrackingUrls)

    /**
     * adType is null for events that are not ads, so {{ad_type}} becomes empty for them.
     */
    private fun send(urls: List<String>, adType: AdType? = null) {
        // Each template is filled by folding over all Mustache keys, and a key absent from the
        // template leaves it unchanged. Values are URL-encoded, so a title "A B" is inserted as
        // "A+B".
        urls.forEach { template ->
            val url = Mustache.values().fold(template) { result, key ->
                result.replace(key.mustacheKey, URLEncoder.encode(valueOf(key, adType), "UTF-8"))
            }.toHttpUrlOrNull()
            // A filled template that still fails to parse, for example one without a scheme, is
            // logged and skipped, and the rest of the list is still sent.
            if (url == null) {
                Loggi.e(TAG, "Bad tracking URL: $template")
            } else {
                // The call is enqueued rather than executed, so the calling main thread never
                // waits on the network.
                client.newCall(Request.Builder().url(url).build()).enqueue(LoggingCallback)
            }
        }
    }

    /**
     * The when covers every Mustache key. A null anywhere along a chain falls back to the empty
     * string, and the ad type is sent as its enum name in lower case.
     */
    private fun valueOf(key: Mustache, adType: AdType?): String = when (key) {
        Mustache.ADFOX_EID3 -> Mustache.eid3
        Mustache.GEO_IP -> dataSource?.geoInfo?.ip
        Mustache.GEO_COUNTRY -> dataSource?.geoInfo?.country
        Mustache.GEO_REGION -> dataSource?.geoInfo?.region
        Mustache.VIDEO_TITLE -> dataSource?.videoTitle
        Mustache.STATE -> state
        Mustache.AD_TYPE -> adType?.name?.lowercase()
    } ?: ""

    /** Sends its URLs at once and then every period, until stopped. */
    private inner class Heartbeat(private val urls: List<String>, private val periodMillis: Long) : Runnable {
        private var isStarted = false

        /**
         * A second start while running is ignored, so the runnable is never posted twice.
         */
        fun start() {
            if (isStarted) return
            isStarted = true
            // run() sends at once and schedules the next run one period later.
            run()
        }

        fun stop() {
            isStarted = false
            // This removes any pending post; with isStarted cleared, a later start() sends at once
            // again.
            handler.removeCallbacks(this)
        }

        override fun run() {
            send(urls)
            // Because each run reposts itself, sends go out at 0, one period, two periods and so
            // on, until stop() removes the pending post.
            handler.postDelayed(this, periodMillis)
        }
    }

    private object LoggingCallback : Callback {
        override fun onFailure(call: Call, e: IOException) = Loggi.e("Tracking failed: ${call.request().url}", e)

        /**
         * use closes the response body, which OkHttp needs after every response.
         */
        override fun onResponse(call: Call, response: Response) =
            response.use { Loggi.d(TAG, "Tracked ${it.code}: ${call.request().url}") }
    }

    private companion object {
        const val TAG = "ValvoroStatisticTracker"
        const val STATE_AD = "ad"
        const val STATE_PREPARING = "preparing"
        const val STATE_CONTENT = "content"
        /**
         * One client is shared by every tracker instance and both heartbeats.
         */
        val client = OkHttpClient()
    }
}
