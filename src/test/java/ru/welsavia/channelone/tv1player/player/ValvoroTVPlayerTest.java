/*
 * Runs the legacy and modern ValvoroTVPlayer engines end to end under Robolectric and checks the
 * order of their callbacks and tracker calls, with HLS playlists and VAST XML served by a local
 * MockWebServer. Each test builds a PlayerDataSource with source() and starts a player with
 * start(). Proxy recorders for CompletionCallbacks and ValvoroStatiscticCallbacks append every
 * call to the shared events list. await() then moves the main looper's clock on until a named
 * event has arrived, and assertOrder() checks that the expected events occur as a subsequence. The
 * fields postRoll, tnsDuringAds and replacement are read by source(), so a test must set them
 * before calling start().
 */
package ru.welsavia.channelone.tv1player.player;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.mockwebserver.MockWebServer;
import ru.welsavia.channelone.tv1player.R;
import ru.welsavia.channelone.tv1player.TestSupport;
import ru.welsavia.channelone.tv1player.api.RetrofitSimpleClient;
import ru.welsavia.channelone.tv1player.api.model.RestrictionsApiInfo;
import ru.welsavia.channelone.tv1player.player.model.AdType;
import ru.welsavia.channelone.tv1player.player.model.GeoInfo;
import ru.welsavia.channelone.tv1player.player.model.PlayerDataSource;
import ru.welsavia.channelone.tv1player.player.model.SourceInfo;
import ru.welsavia.channelone.tv1player.player.model.ValvoroPlayerMetaInfo;
import ru.welsavia.channelone.tv1player.tracker.internal.ValvoroStatiscticCallbacks;
import ru.welsavia.channelone.tv1player.util.AdvertInjectionsRepository;
import ru.welsavia.channelone.tv1player.util.PlaybackPosition;
import ru.welsavia.channelone.tv1player.util.RestrictionsRepository;

@RunWith(RobolectricTestRunner.class)
public class ValvoroTVPlayerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Maps a request path to the body served for it; tests add, replace and remove entries after
     * the server exists, which is why it is a concurrent map.
     */
    private final Map<String, String> bodies = new ConcurrentHashMap<>();
    private final MockWebServer server = TestSupport.serve(bodies);
    /** Callbacks by name, tracker calls as "t." + name; with their AdType or boolean argument. */
    private final List<String> events = Collections.synchronizedList(new ArrayList<>());
    /**
     * Holds the inflated ad and live control layouts; the modern engine also receives it, so the
     * panels a test clicks live here.
     */
    private final FrameLayout root = new FrameLayout(app);
    private ValvoroTVPlayer player;
    private PlayerView view;
    /**
     * Post-roll VAST URLs for source(); they stay null unless a test sets them.
     */
    private List<String> postRoll;
    /**
     * Passed as the last PlayerDataSource argument; it decides whether the modern mid-roll stops
     * the TNS heartbeat.
     */
    private boolean tnsDuringAds;
    /**
     * Replacement stream URL, passed as the third RestrictionsApiInfo argument; it is null except
     * in the second half of the blackout test.
     */
    private String replacement;

    {
        // It has no #EXT-X-ENDLIST, so the main stream is a live playlist with one 6 s segment.
        bodies.put("/live.m3u8", "#EXTM3U\n#EXTINF:6.0,\nlive0.aac\n");
        // The ad is one 5 s segment and ends with #EXT-X-ENDLIST, so it plays to completion.
        bodies.put("/ad.m3u8", "#EXTM3U\n#EXTINF:5.0,\nad0.aac\n#EXT-X-ENDLIST\n");
        // An InLine ad whose Linear creative lasts 5 s and whose media file is the ad playlist
        // above.
        bodies.put("/vast.xml", "<VAST><Ad id=\"ad1\"><InLine><Creatives><Creative><Linear><Duration>00:00:05</Duration>"
                + "<MediaFiles><MediaFile>" + url("/ad.m3u8") + "</MediaFile></MediaFiles></Linear></Creative>"
                + "</Creatives></InLine></Ad></VAST>");
        // A Wrapper whose tag URI points at /vast.xml, so the player has to unwrap once before it
        // reaches the InLine ad.
        bodies.put("/wrapper.xml", "<VAST><Ad><Wrapper><VASTAdTagURI>" + url("/vast.xml") + "</VASTAdTagURI></Wrapper></Ad></VAST>");
    }

    @After
    public void tearDown() throws Exception {
        player.stop();
        server.shutdown();
    }

    @Test
    public void legacyPreRollThenLiveStream() {
        // The legacy engine reports t.firstPlayOrAd where the modern one, in the next test,
        // reports t.creativeStart.
        start(false, source(List.of(url("/wrapper.xml")), null, null, null, null));
        await("onStartMainVideo");
        assertOrder("t.initComplete", "t.creativeRequest PREROLL", "onPreRollStarted", "t.firstPlayOrAd",
                "t.creativeEnd PREROLL", "onPreRollCompleted", "t.adSlotComplete PREROLL", "onStartMainVideo",
                "t.setMainContentState", "t.startHeartbeat");
    }

    @Test
    public void modernPreRollThenLiveStream() {
        start(true, source(List.of(url("/wrapper.xml")), null, null, null, null));
        await("onStartMainVideo");
        assertOrder("t.initComplete", "t.creativeRequest PREROLL", "t.creativeStart PREROLL", "onPreRollStarted",
                "t.creativeEnd PREROLL", "onPreRollCompleted", "t.adSlotComplete PREROLL", "onStartMainVideo");
    }

    @Test
    public void midRollBudgetStopsAfterSecondAd() {
        String vast = url("/vast.xml");
        // Three copies of a 5 s ad are offered to an 8000 ms slot; the frequency check below
        // proves that exactly two play and the third is dropped.
        start(false, source(null, List.of(vast, vast, vast), null, null, null));
        await("onStartMainVideo");
        player.tryShowMidRollSlot(8000);
        await("t.adSlotComplete MIDROLL");
        assertEquals(2, Collections.frequency(events, "onMidRollCompleted"));
        assertOrder("onMidRollStarted", "onMidRollCompleted", "onMidRollStarted", "onMidRollCompleted",
                "t.adSlotComplete MIDROLL", "t.setMainContentState");
        // After the slot the player has to come back to STARTED within 5000 ms.
        TestSupport.idleUntil(() -> player.getState() == VideoPlayer.State.STARTED, 5000);
    }

    @Test
    public void pauseRollOnPause() {
        start(false, source(null, null, List.of(url("/vast.xml")), null, null));
        await("onStartMainVideo");
        // The pause button sits in the live controls that start() inflated into root.
        root.findViewById(R.id.pause_button).performClick();
        await("t.adSlotComplete PAUSEROLL");
        assertOrder("onPauseClick", "onPauseRollStarted", "onPauseRollCompleted", "t.adSlotComplete PAUSEROLL");
        TestSupport.idleUntil(() -> player.getState() == VideoPlayer.State.STARTED, 5000);
        // the view that showed the ad shows the main video again
        assertNotEquals(Player.STATE_IDLE, view.getPlayer().getPlaybackState());
    }

    @Test
    public void adInjectionScheduleStartsMidRoll() {
        // The injection window opened a second ago, so it is already active when the schedule is
        // read.
        bodies.put("/schedule.json", "{\"injections\": [{\"start\": " + (System.currentTimeMillis() - 1000)
                + ", \"duration\": 30}]}");
        // The first schedule URL has no entry in bodies, so the mid-roll can only be triggered by
        // the second one.
        AdvertInjectionsRepository schedule = AdvertInjectionsRepository.createInstance(
                RetrofitSimpleClient.getClient(), List.of(url("/missing.json"), url("/schedule.json")));
        // There is no tryShowMidRollSlot call, so only the injection schedule can start this
        // mid-roll.
        start(true, source(null, List.of(url("/vast.xml")), null, schedule, null));
        await("t.adSlotComplete MIDROLL");
        assertOrder("onStartMainVideo", "t.creativeStart MIDROLL", "onMidRollStarted", "onMidRollCompleted",
                "t.adSlotComplete MIDROLL");
    }

    @Test
    public void blackoutStartsAndFinishes() {
        long now = System.currentTimeMillis();
        // The window covers now-1000 to now+1500 ms, so a blackout is already active at start and
        // ends shortly afterwards.
        bodies.put("/restrictions.json", "{\"restrictions\": [{\"start\": " + (now - 1000) + ", \"end\": " + (now + 1500) + "}]}");
        RestrictionsRepository restrictions = RestrictionsRepository.createInstance(
                RetrofitSimpleClient.getClient(), List.of(url("/restrictions.json")));
        start(false, source(null, null, null, null, restrictions));
        await("onBlackoutFinish true");
        TestSupport.idleUntil(() -> player.getState() == VideoPlayer.State.STARTED, 5000);
        // The heartbeat is stopped while the blackout runs, and main video starts only after it
        // finishes.
        assertOrder("onBlackoutStart true", "t.blackoutStart", "t.stopHeartbeat", "onBlackoutFinish true", "onStartMainVideo");

        // A blackout met before or during the pre-roll: after the ad the replacement plays, not the main stream.
        player.stop();
        events.clear();
        // start() inflates both layouts again, so the old views are cleared first to keep
        // findViewById from finding stale panels.
        root.removeAllViews();
        now = System.currentTimeMillis();
        // A 60 s window starting now, so the restriction is in force for the whole pre-roll.
        bodies.put("/restrictions.json", "{\"restrictions\": [{\"start\": " + now + ", \"end\": " + (now + 60000) + "}]}");
        // This moves the live body to a new path; /live.m3u8 then has no body, so only playing the
        // replacement avoids onMainVideoPlaybackError.
        bodies.put("/replacement.m3u8", bodies.remove("/live.m3u8"));
        // It must be set before start(), because source() copies it into RestrictionsApiInfo.
        replacement = url("/replacement.m3u8");
        start(false, source(List.of(url("/vast.xml")), null, null, null, restrictions));
        await("onStartMainVideo");
        assertOrder("onBlackoutStart false", "onPreRollCompleted");
        assertTrue(events.indexOf("onPreRollCompleted") < events.indexOf("onStartMainVideo"));
        assertFalse(events.contains("onMainVideoPlaybackError"));
    }

    @Test
    public void postRollsAfterVodInBothEngines() {
        // The main source now serves the ended 5 s ad playlist, so the content finishes and the
        // post-roll slot follows.
        bodies.put("/live.m3u8", bodies.get("/ad.m3u8"));
        // Two post-roll ads, read by source() through the field.
        postRoll = List.of(url("/vast.xml"), url("/vast.xml"));
        // Both engines get the same sources; between runs the player is stopped and events and
        // views are cleared.
        for (boolean modern : new boolean[]{false, true}) {
            start(modern, source(null, null, null, null, null));
            await("t.adSlotComplete POSTROLL");
            assertOrder("onStartMainVideo", "onMainVideoPlaybackCompleted", "t.creativeRequest POSTROLL",
                    "onPostRollStarted", "t.creativeEnd POSTROLL", "onPostRollStarted", "t.creativeEnd POSTROLL",
                    "t.adSlotComplete POSTROLL");
            assertFalse(events.contains("onPauseRollStarted"));
            if (modern) {
                // The modern slot reports once, at its end, so the host moves on to the next item only then.
                await("onPostRollCompleted");
                assertOrder("t.adSlotComplete POSTROLL", "onPostRollCompleted");
            }
            // The legacy engine reports onPostRollCompleted once per ad (two), the modern one once
            // per slot (one).
            assertEquals(modern ? 1 : 2, Collections.frequency(events, "onPostRollCompleted"));
            player.stop();
            events.clear();
            root.removeAllViews();
        }
        // A modern slot whose only ad fails reports one error at its end.
        postRoll = List.of(url("/missing.xml"));
        start(true, source(null, null, null, null, null));
        await("onPostRollError");
        assertOrder("t.creativeError POSTROLL", "t.adSlotComplete POSTROLL", "onPostRollError");
    }

    @Test
    public void modernMidRollStopsTnsHeartbeatUnlessEnabledDuringAds() {
        for (boolean enabled : new boolean[]{false, true}) {
            // It is read by source(), so each pass builds its data source with the current flag.
            tnsDuringAds = enabled;
            start(true, source(null, List.of(url("/vast.xml")), null, null, null));
            await("onStartMainVideo");
            player.tryShowMidRollSlot(5000);
            await("onMidRollStarted");
            // t.stopHeartbeatTns should be recorded exactly when the flag is false.
            assertEquals(!enabled, events.contains("t.stopHeartbeatTns"));
            player.stop();
            events.clear();
            root.removeAllViews();
        }
    }

    @Test
    public void brokenVastIsPreRollErrorAndStreamGoesOn() {
        // The VAST path has no body, so the pre-roll errors out and the stream has to start
        // anyway.
        start(false, source(List.of(url("/missing.xml")), null, null, null, null));
        await("onStartMainVideo");
        assertOrder("t.creativeError PREROLL", "onPreRollError", "t.adSlotComplete PREROLL", "onStartMainVideo");
    }

    /**
     * Turns a path into an absolute URL on the local server.
     */
    private String url(String path) {
        return server.url(path).toString();
    }

    /**
     * Positional PlayerDataSource arguments: pre, mid and pause come from the parameters, postRoll
     * and tnsDuringAds from the fields. The injections flag is true only when a schedule is given,
     * and the restrictions URL is set only when a repository is given.
     */
    private PlayerDataSource source(List<String> pre, List<String> mid, List<String> pause,
                                    AdvertInjectionsRepository injections, RestrictionsRepository restrictions) {
        return new PlayerDataSource(SourceInfo.createDifferentVideoSourceData(url("/live.m3u8")), null, null, "title",
                PlaybackPosition.getEmptyPlaybackPosition(), true, false, 0, pre, postRoll, pause, mid, injections != null,
                false, "", injections, restrictions, 500, GeoInfo.createEmptyGeoInfo(),
                new RestrictionsApiInfo(restrictions == null ? null : url("/restrictions.json"), null, replacement, 500L), 0, tnsDuringAds);
    }

    /**
     * Inflates both control layouts into root on every call, so a test that starts twice must
     * remove the old views first. Tracker calls are recorded with the prefix "t." and callbacks
     * with no prefix.
     */
    private void start(boolean modern, PlayerDataSource dataSource) {
        LayoutInflater inflater = LayoutInflater.from(app);
        inflater.inflate(R.layout.layout_ad_controls, root, true);
        inflater.inflate(R.layout.layout_live_stream_controls, root, true);
        AdVideoPanel ad = root.findViewById(R.id.ad_video_controls);
        VideoPanel live = root.findViewById(R.id.live_stream_controls);
        ValvoroStatiscticCallbacks tracker = recorder(ValvoroStatiscticCallbacks.class, "t.");
        ValvoroPlayerMetaInfo.UrlType type = ValvoroPlayerMetaInfo.UrlType.LIVE;
        view = new PlayerView(app);
        player = modern ? new ModernValvoroTVPlayer(ad, live, type, "test", tracker, root, view)
                : new LegacyValvoroTVPlayer(ad, live, type, "test", tracker, view);
        player.start(dataSource, recorder(CompletionCallbacks.class, ""), false);
    }

    /**
     * Every interface method returns null and is recorded by name. Its first argument is appended
     * only if it is an AdType or a Boolean; for example, a call whose first argument is
     * AdType.PREROLL is recorded as "t.creativeRequest PREROLL".
     */
    private <T> T recorder(Class<T> type, String prefix) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            // args is null for a method with no parameters.
            Object arg = args == null ? null : args[0];
            events.add(prefix + method.getName()
                    + (arg instanceof AdType || arg instanceof Boolean ? " " + arg : ""));
            return null;
        }));
    }

    /** Idles the main looper, its clock running 200 ms a step, until the event has come. */
    private void await(String event) {
        TestSupport.idleUntil(() -> {
            // Each poll moves the looper's clock forward 200 ms, so delayed posts such as ad
            // timers fire without real waiting.
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(200));
            return events.contains(event);
        }, 10000);
    }

    /**
     * Checks that the expected events occur as a subsequence of events, with others allowed in
     * between. For example, with events [a, b, a, c] and expected (a, c), a is found at 0 so from
     * becomes 1, then c is found at 2 of [b, a, c] so from becomes 4. A repeated expected name
     * needs a repeated event.
     */
    private void assertOrder(String... expected) {
        int from = 0;
        // The lock keeps appends from recorder calls out while the sublists are scanned.
        synchronized (events) {
            for (String event : expected) {
                int at = events.subList(from, events.size()).indexOf(event);
                if (at < 0) throw new AssertionError(event + " missing in order in " + events);
                from += at + 1;
            }
        }
    }
}
