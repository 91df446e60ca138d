/*
 * Tests ValvoroStatisticTracker built from a "tracking" JSON block. Gson parses the block as
 * RemoteConfig and TrackingConfigMapper maps it, with every URL pointing at a local MockWebServer
 * given no bodies, so only request paths matter. tracker() builds the tracker. requests() moves
 * the main looper's clock, takes exactly the expected number of requests and proves no further one
 * follows. Tests compare sorted paths, so send order is not checked.
 */
package ru.welsavia.channelone.tv1player.tracker.internal

import android.os.Looper
import com.google.gson.Gson
import java.time.Duration
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.welsavia.channelone.tv1player.TestSupport
import ru.welsavia.channelone.tv1player.api.model.RemoteConfig
import ru.welsavia.channelone.tv1player.api.model.RestrictionsApiInfo
import ru.welsavia.channelone.tv1player.player.model.GeoInfo
import ru.welsavia.channelone.tv1player.player.model.PlayerDataSource
import ru.welsavia.channelone.tv1player.player.model.SourceInfo
import ru.welsavia.channelone.tv1player.player.model.VideoType
import ru.welsavia.channelone.tv1player.tracker.internal.model.EventsInfo
import ru.welsavia.channelone.tv1player.tracker.internal.model.Mustache
import ru.welsavia.channelone.tv1player.tracker.internal.model.TrackingConfigMapper

@RunWith(RobolectricTestRunner::class)
class ValvoroStatisticTrackerTest {

    private val server = TestSupport.serve(emptyMap())

    @After
    fun tearDown() = server.shutdown()

    // The "tracking" block as the remote config carries it, its URLs on the local server
    private fun tracker(json: String): ValvoroStatisticTracker {
        // "URL/" becomes the server root, which ends with a slash, so "URL/hb" turns into a path
        // of /hb.
        val config = Gson().fromJson("""{"tracking": ${json.replace("URL/", server.url("/").toString())}}""",
            RemoteConfig::class.java)
        return ValvoroStatisticTracker(TrackingConfigMapper.mapConfigToInfo(config.tracking))
    }

    // Runs the main looper's clock on, then takes exactly `count` requests (in any order)
    private fun requests(count: Int, afterMillis: Long = 0): List<String> {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(afterMillis))
        // Each request must arrive within 5 s or the !! fails; sorting makes the comparison
        // independent of send order.
        val paths = List(count) { server.takeRequest(5, TimeUnit.SECONDS)!!.path!! }.sorted()
        // A 300 ms quiet period proves no extra request was sent.
        assertNull(server.takeRequest(300, TimeUnit.MILLISECONDS))
        return paths
    }

    @Test
    fun liveStartSendsEventsAndHeartbeatsWithKeysReplaced() {
        val tracker = tracker("""{"init_complete": ["URL/init?ip={{ip}}&c={{country}}&t={{title}}&eid={{eid3}}"],
            "first_play_or_ad": ["URL/first?s={{state}}"], "heartbeat": ["URL/hb?s={{state}}"]}""")
        // The geo info supplies {{ip}} and {{country}}, and the title fills {{title}}
        // form-encoded, so the space becomes "+".
        tracker.initComplete(PlayerDataSource(sourceInfo = SourceInfo("a.m3u8", VideoType.HLS), drmInfo = null,
            videoTitle = "Live One", autoplay = true, autoContinuePlayback = false, pauseRollDelayMillis = 0,
            preRollAdUrls = null, pauseRollAdUrls = null, isSendCookies = false, adfoxGetIdUrl = "",
            geoInfo = GeoInfo("1.2.3.4", "RU", "MOW"), restrictionsApiInfo = RestrictionsApiInfo(null, null, null, 0L),
            cacheTimeStream = 0, isEnableTnsHeartbeatDuringAds = false))
        tracker.firstPlayOrAd()
        tracker.setMainContentState()
        // This second call sends nothing; only one /first request, with the state "preparing", is
        // expected.
        tracker.firstPlayOrAd()
        // Sent after setMainContentState, so its state key becomes "content".
        tracker.startHeartbeat()

        // In sorted order /first comes before /hb and /init.
        assertEquals(listOf("/first?s=preparing", "/hb?s=content", "/init?ip=1.2.3.4&c=RU&t=Live+One&eid=${Mustache.eid3}"),
            requests(3))
    }

    @Test
    fun heartbeatsRepeatOnlyWhileStartedAndNullTrackingHasNoUrls() {
        // A null tracking block maps to empty events, so no URLs are called.
        assertEquals(EventsInfo.createEmptyEventsInfo(), TrackingConfigMapper.mapConfigToInfo(null).eventsInfo)
        val tracker = tracker("""{"heartbeat": ["URL/hb"], "heartbeat_tns": ["URL/tns"],
            "heartbeat_period_sec": 10, "heartbeat_tns_period_sec": 20}""")
        tracker.startHeartbeat()
        tracker.startHeartbeatTns()
        // A heartbeat that is already running is not restarted, so only two requests arrive.
        tracker.startHeartbeat()
        assertEquals(listOf("/hb", "/tns"), requests(2))

        tracker.stopHeartbeat() // an ad that keeps the TNS heartbeat
        // After 20 s only the TNS beat, with its 20 s period, fires; the stopped 10 s heartbeat
        // sends nothing.
        assertEquals(listOf("/tns"), requests(1, 20_000))
        tracker.startHeartbeat()
        // Restarting sends a heartbeat at once, without waiting a period.
        assertEquals(listOf("/hb"), requests(1))
    }
}
