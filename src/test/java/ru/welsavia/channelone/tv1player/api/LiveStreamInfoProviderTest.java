/*
 * Drives LiveStreamInfoProvider against a local server and checks which URLs it requests and in
 * what order, what it reports, and how LiveStreamInfoResolver then orders the sources. request
 * builds a fresh provider for each call and stores either the info or the error type in result. It
 * then idles the main looper until a callback has fired. Each test assigns server, and tearDown
 * shuts it down.
 */
package ru.welsavia.channelone.tv1player.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static ru.welsavia.channelone.tv1player.api.LiveStreamInfoProvider.ErrorType.*;
import static ru.welsavia.channelone.tv1player.player.model.VideoType.*;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import okhttp3.mockwebserver.MockWebServer;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import ru.welsavia.channelone.tv1player.TestSupport;
import ru.welsavia.channelone.tv1player.api.model.LiveStreamApiDataSource;
import ru.welsavia.channelone.tv1player.player.LiveStreamInfoResolver;
import ru.welsavia.channelone.tv1player.player.model.GeoInfo;
import ru.welsavia.channelone.tv1player.player.model.LiveStreamInfo;
import ru.welsavia.channelone.tv1player.player.model.SourceInfo;
import ru.welsavia.channelone.tv1player.player.model.mapper.GeoInfoMapper;

@RunWith(RobolectricTestRunner.class)
public class LiveStreamInfoProviderTest {

    private MockWebServer server;
    /**
     * Holds a LiveStreamInfo on success or an ErrorType on failure; null means no callback yet.
     */
    private Object result;
    private Boolean fromCache;

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private String url(String path) {
        return server.url(path).toString();
    }

    private void request(List<String> urls, List<String> whoamiUrls, int cacheMs) {
        // Cleared so the wait below ends only on this call's callback; fromCache keeps its earlier
        // value until onComplete sets it.
        result = null;
        new LiveStreamInfoProvider(RetrofitOkHttpClient.getClient(RuntimeEnvironment.getApplication(), 2000, 2000),
                new LiveStreamApiDataSource(urls, whoamiUrls, "TestAgent", cacheMs))
                .requestLiveStreamInfo(new LiveStreamInfoProvider.LiveStreamPlaylistListener() {
                    @Override
                    public void onComplete(LiveStreamInfo liveStreamInfo, boolean isFromCache) {
                        result = liveStreamInfo;
                        fromCache = isFromCache;
                    }

                    @Override
                    public void onError(LiveStreamInfoProvider.ErrorType errorType) {
                        result = errorType;
                    }
                });
        TestSupport.idleUntil(() -> result != null, 5000);
    }

    @Test
    public void streamInfoFromTheSecondUrlQueuesSourcesInOrderWithRetries() throws Exception {
        server = TestSupport.serve(Map.of("/whoami", "{\"proxy\": false}", "/streams",
                "{\"hls\": [\"h.m3u8\"], \"mpd\": [\"d.mpd\"], \"mpdp\": [\"p.mpd\"], \"preroll\": [\"pre\"], \"country\": \"RU\"}"));
        List<String> urls = List.of(url("/dead"), url("/streams"));

        request(urls, List.of(url("/whoami")), 60000);
        LiveStreamInfo info = (LiveStreamInfo) result;
        assertEquals(false, fromCache);
        assertEquals(List.of("pre"), info.getPreRollUrl());
        assertEquals(new GeoInfo("", "RU", ""), GeoInfoMapper.mapToGeInfo(info));
        // The whoami proxy check is requested first. Then comes the dead list URL, whose 404 makes
        // the provider move on to /streams, which is sent with the given user agent.
        assertEquals("/whoami", server.takeRequest().getPath());
        assertEquals("/dead", server.takeRequest().getPath());
        assertEquals("TestAgent", server.takeRequest().getHeader("User-Agent"));

        // With the order MPDP, MPD, HLS and 2 tries per URL, each source is handed out twice
        // before the next one, until the queue is empty; DRM info is expected to be needed here.
        LiveStreamInfoResolver resolver = new LiveStreamInfoResolver(info, List.of(MPDP, MPD, HLS), 2);
        assertTrue(resolver.isNeedDrmInfo());
        List<SourceInfo> played = new ArrayList<>();
        while (!resolver.isUrlsQueueEmpty()) {
            played.add(resolver.getActualStreamData());
        }
        SourceInfo p = new SourceInfo("p.mpd", MPDP);
        SourceInfo d = new SourceInfo("d.mpd", MPD);
        SourceInfo h = new SourceInfo("h.m3u8", HLS);
        assertEquals(List.of(p, p, d, d, h, h), played);

        request(urls, List.of(url("/whoami")), 60000);
        assertEquals(true, fromCache);
        // Within the 60000 ms cache the second request is answered from cache without touching the
        // server, so the count stays at the three earlier requests.
        assertEquals(3, server.getRequestCount());
    }

    @Test
    public void eachFailureGivesItsErrorType() {
        server = TestSupport.serve(Map.of("/empty", "{\"hls\": []}", "/ok", "{\"hls\": [\"h.m3u8\"]}",
                "/proxy", "{\"proxy\": true}"));
        // With a cache time of 0, each request goes to the server; an empty whoami list skips the
        // proxy check, and a single URL answering 404 gives NETWORK.
        request(List.of(url("/dead")), List.of(), 0);
        assertEquals(NETWORK, result);
        // A list answer with an empty hls array ends with STREAM_INFO, although /ok would have
        // answered.
        request(List.of(url("/empty"), url("/ok")), List.of(), 0);
        assertEquals(STREAM_INFO, result);
        request(List.of(url("/ok")), List.of(url("/proxy")), 0);
        assertEquals(PROXY_TYPE_BLOCK, result);
        // A failing whoami call gives PROXY_TYPE_ERROR, whereas proxy true in its answer gave
        // PROXY_TYPE_BLOCK.
        request(List.of(url("/ok")), List.of(url("/dead")), 0);
        assertEquals(PROXY_TYPE_ERROR, result);
    }
}
