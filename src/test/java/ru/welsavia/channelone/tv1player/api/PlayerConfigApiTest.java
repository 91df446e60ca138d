/*
 * Checks how RemoteConfig is read from JSON and what its getters derive. One test fetches it
 * through PlayerConfigApi from a local server, inside the result.config envelope. The other parses
 * JSON directly with Gson to check the version, source order, ads engine and cache rules.
 */
package ru.welsavia.channelone.tv1player.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static ru.welsavia.channelone.tv1player.player.model.VideoType.*;

import com.google.gson.Gson;
import java.util.List;
import java.util.Map;
import okhttp3.mockwebserver.MockWebServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import ru.welsavia.channelone.tv1player.TestSupport;
import ru.welsavia.channelone.tv1player.api.model.AdsSdkType;
import ru.welsavia.channelone.tv1player.api.model.RemoteConfig;

@RunWith(RobolectricTestRunner.class)
public class PlayerConfigApiTest {

    private static RemoteConfig parse(String json) {
        return new Gson().fromJson(json, RemoteConfig.class);
    }

    @Test
    public void remoteConfigIsParsedWithTheGettersDefaults() throws Exception {
        MockWebServer server = TestSupport.serve(Map.of("/config",
                "{\"result\": {\"config\": {\"api_version\": \"1.0\", \"streams_api_urls\": [\"s\"]}}}"));
        RemoteConfig config = RetrofitSimpleClient.getClient().create(PlayerConfigApi.class)
                .getRemoteConfig(server.url("/config").toString()).execute().body().getResult().getConfig();
        server.shutdown();

        // With only api_version 1.0 and the URL list given, the getters supply defaults: source
        // order MPDP, MPD, HLS, one try per URL, a 60000 ms refresh period, no stream cache time
        // and the legacy ads engine.
        assertTrue(config.isActual());
        assertEquals(List.of("s"), config.getApiUrls());
        assertEquals(List.of(MPDP, MPD, HLS), config.getSrcOrder());
        assertEquals(1, config.getMaxTriesForOneUrl());
        assertEquals(60000L, config.getRestrictionsRefreshPeriod());
        assertNull(config.getCacheTimeStream());
        assertEquals(AdsSdkType.ADS_LEGACY, config.getAdsEngine());
    }

    @Test
    public void versionSourceOrderAndAdsEngineRules() {
        RemoteConfig config = parse("{\"api_version\": \"10.1\", \"src_order\": [\"hls\", \"Mpd\", \"dash\", \"hls\"],"
                + " \"ads_engine\": \"modern\", \"cache_stream_sec\": 5}");
        assertFalse(config.isActual());
        // Source names match regardless of case, an unknown name such as dash maps to UNKNOWN, and
        // duplicates and their order are kept.
        assertEquals(List.of(HLS, MPD, UNKNOWN, HLS), config.getSrcOrder());
        assertEquals(AdsSdkType.ADS_MODERN, config.getAdsEngine());
        // cache_stream_sec is given in seconds and returned in milliseconds, so 5 becomes 5000.
        assertEquals(Integer.valueOf(5000), config.getCacheTimeStream());
        // A missing api_version is not actual, an empty src_order falls back to the default order,
        // and any ads_engine other than modern means legacy.
        assertFalse(parse("{}").isActual());
        assertEquals(List.of(MPDP, MPD, HLS), parse("{\"src_order\": []}").getSrcOrder());
        assertEquals(AdsSdkType.ADS_LEGACY, parse("{\"ads_engine\": \"other\"}").getAdsEngine());
    }
}
