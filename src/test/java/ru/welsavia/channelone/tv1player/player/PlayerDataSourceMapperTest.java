/*
 * Checks how PlayerDataSourceMapper turns a LiveStreamInfo and a PlayerConfiguration into a live
 * PlayerDataSource. map builds stream info whose mid-roll list holds one URL carrying the
 * ADFOX_EID3 placeholder twice, plus a null. It sets restrictions_period_sec through a remote
 * config, then maps with the given pre-roll URLs.
 */
package ru.welsavia.channelone.tv1player.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.gson.Gson;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import ru.welsavia.channelone.tv1player.api.model.RemoteConfig;
import ru.welsavia.channelone.tv1player.player.model.LiveStreamInfo;
import ru.welsavia.channelone.tv1player.player.model.PlayerDataSource;
import ru.welsavia.channelone.tv1player.player.model.SourceInfo;
import ru.welsavia.channelone.tv1player.player.model.VideoType;
import ru.welsavia.channelone.tv1player.tracker.internal.model.Mustache;

@RunWith(RobolectricTestRunner.class)
public class PlayerDataSourceMapperTest {

    private static PlayerDataSource map(int restrictionsPeriodSec, List<String> preRollUrls) {
        String eid = Mustache.ADFOX_EID3.getMustacheKey();
        LiveStreamInfo info = new LiveStreamInfo(List.of("h"), null, null, null,
                Arrays.asList("m?a=" + eid + "&b=" + eid, null), List.of(), null, null, null);
        PlayerConfiguration configuration = PlayerConfiguration.createConfiguration();
        configuration.populateWithRemoteConfig(new Gson().fromJson(
                "{\"restrictions_period_sec\": " + restrictionsPeriodSec + "}", RemoteConfig.class));
        return PlayerDataSourceMapper.mapDataToLivePlayerDataSource(
                new LiveStreamInfoResolver(info, List.of(VideoType.HLS)), new SourceInfo("h", VideoType.HLS),
                null, configuration, true, preRollUrls, null, 0);
    }

    @Test
    public void adUrlsArePreparedAndTheRestrictionPeriodIsClamped() {
        PlayerDataSource source = map(5, null);
        String eid3 = Mustache.Companion.getEid3();
        // Every occurrence of the placeholder is replaced by the eid3 value, and the null entry is
        // dropped.
        assertEquals(List.of("m?a=" + eid3 + "&b=" + eid3), source.getMidRollUrls());
        assertNull(source.getPreRollAdUrls());
        assertNull(source.getPauseRollUrls());
        // A restrictions period of 5 s gives a 60000 ms refresh, while 10 s below gives 10000 ms;
        // the restriction refresh period reads 10000 here.
        assertEquals(60000L, source.getRestrictionsApiInfo().getRefreshPeriod());
        assertNull(source.getRestrictionsRepository());
        assertEquals(10000, source.getRestrictionRefreshPeriod());

        source = map(10, List.of());
        // An empty pre-roll list maps to null just as a null one does.
        assertNull(source.getPreRollAdUrls());
        assertEquals(10000L, source.getRestrictionsApiInfo().getRefreshPeriod());
    }
}
