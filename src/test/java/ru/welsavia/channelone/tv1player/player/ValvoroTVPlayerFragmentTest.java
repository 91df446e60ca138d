/*
 * Runs ValvoroTVPlayerActivity under Robolectric against a local server and checks remote config,
 * live source order, VOD fallbacks, playlists, quality choice, recreation and host callbacks. Each
 * test fills answers with path-to-body entries and starts the activity through launch or
 * launchVod. It then drives the main looper with advance or playUntil. Checks use count for
 * requested paths and events for listener calls. start installs a proxy listener that logs each
 * call and captures the ValvoroTvPlayerApi handed over, which playUntil polls for the position.
 */
package ru.welsavia.channelone.tv1player.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.welsavia.channelone.tv1player.TestSupport.idleUntil;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.Serializable;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import ru.welsavia.channelone.tv1player.R;
import ru.welsavia.channelone.tv1player.TestSupport;
import ru.welsavia.channelone.tv1player.entities.ContentType;
import ru.welsavia.channelone.tv1player.entities.PlayListItem;
import ru.welsavia.channelone.tv1player.entities.Quality;
import ru.welsavia.channelone.tv1player.exceptions.AdConfigFetchException;
import ru.welsavia.channelone.tv1player.player.model.VideoType;
import ru.welsavia.channelone.tv1player.util.QualitySettingHelper;

@RunWith(RobolectricTestRunner.class)
public class ValvoroTVPlayerFragmentTest {

    /**
     * Bodies by path, read by the server's dispatcher thread while tests write them, hence a
     * concurrent map; unmapped paths answer 404, except .aac segments.
     */
    private final Map<String, String> answers = new ConcurrentHashMap<>();
    /**
     * A static DASH manifest lasting 20 s with one empty period.
     */
    private static final String MPD = "<MPD type=\"static\" mediaPresentationDuration=\"PT20S\"><Period/></MPD>";
    private final MockWebServer server = TestSupport.serve(answers);
    /**
     * Every request path seen so far; count appends to it because taking a request from the server
     * removes it.
     */
    private final List<String> paths = new CopyOnWriteArrayList<>();
    private final List<String> events = new CopyOnWriteArrayList<>();
    private Intent intent;
    private ActivityController<ValvoroTVPlayerActivity> ctl;
    private ValvoroTVPlayerFragment frag;
    /**
     * Volatile because the waiting loops poll it while the listener proxy sets it; null until the
     * current fragment has handed it over.
     */
    private volatile ValvoroTvPlayerApi api;

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    @Test
    public void remoteConfigPlaysLiveTryingEachUrlAsOftenAsItSays() {
        // The config points at the streams list, puts hls before mpd and allows two tries per URL.
        answers.put("/config", q("{'result':{'config':{'api_version':'1.0','streams_api_url':'"
                + url("/streams") + "','src_order':['hls','mpd'],'one_url_play_tries':2}}}"));
        answers.put("/streams", q("{'hls':['" + url("/gone.m3u8") + "'],'mpd':['" + url("/a.mpd") + "']}"));
        answers.put("/a.mpd", MPD);
        launch("arg_remote_config_url", url("/config"));
        playUntil(1000);
        // The missing HLS URL is tried twice, then the DASH URL is requested once and played to
        // 1000 ms.
        assertEquals(2, count("/gone.m3u8"));
        assertEquals(1, count("/a.mpd"));
        // a fresh streams answer is no ad config fetch error
        assertTrue(ShadowLog.getLogs().stream().noneMatch(l -> l.throwable instanceof AdConfigFetchException));
    }

    @Test
    public void notActualConfigShowsDialogWhoseRetryFetchesAgainAndExitFinishes() {
        answers.put("/config", q("{'result':{'config':{'api_version':'2.0'}}}"));
        launch("arg_remote_config_url", url("/config"));
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000);
        assertTrue(events.contains("onErrorValvoroTVPlayerREMOTE_CONFIG"));
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        first.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button fetches the config again, which fails the same way and opens a new
        // dialog; the negative one then finishes the activity.
        idleUntil(() -> count("/config") == 2 && ShadowAlertDialog.getLatestAlertDialog() != first, 5000);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idleUntil(() -> ctl.get().isFinishing(), 2000);
    }

    @Test
    public void vodStepsDownFromDrmDashToDashToHlsAfterSixFailuresEachThenStopsAtTheDialog() {
        // Only the DRM DASH URL is given; it and the derived /v1.mpd and /v1.m3u8 all answer 404.
        launchVod(item("v1", url("/drm.mpd")));
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000);
        long end = System.currentTimeMillis() + 1000;
        // One more second of clock after the dialog shows that no further requests follow.
        advance(() -> System.currentTimeMillis() > end);
        // Each of the three sources is requested six times before the player gives up with a
        // LIVE_STREAM error, even for VOD.
        assertEquals(6, count("/drm.mpd"));
        assertEquals(6, count("/v1.mpd"));
        assertEquals(6, count("/v1.m3u8"));
        assertTrue(events.contains("onErrorValvoroTVPlayerLIVE_STREAM"));
    }

    @Test
    public void theEndOfAnItemStartsTheNextAndTheEndOfTheLastFinishesThoughItsPostRollFails() {
        // A finished 4-second HLS playlist with one segment; the server generates a.aac because
        // answers has no entry for it.
        String vod = "#EXTM3U\n#EXTINF:4,\na.aac\n#EXT-X-ENDLIST\n";
        answers.put("/a.m3u8", vod);
        answers.put("/b.m3u8", vod);
        answers.put("/empty.xml", "<VAST/>");
        // An HLS URL in the DRM slot is taken as it is.
        // The first post-roll answers 404, the second holds no ad.
        launchVod(new PlayListItem("v1", url("/v1.m3u8"), url("/v1.mpd"), url("/a.m3u8"), null,
                        List.of(url("/gone.xml")), null, null),
                new PlayListItem("v2", url("/v2.m3u8"), url("/v2.mpd"), url("/b.m3u8"), null,
                        List.of(url("/empty.xml")), null, null));
        // Both items play to their end, and the failing post-rolls do not keep the activity from
        // finishing after the last one.
        advance(() -> ctl.get().isFinishing());
        assertEquals(1, count("/b.m3u8"));
        assertEquals(1, count("/empty.xml"));
        assertTrue(events.contains("onPlaylistNext"));
    }

    @Test
    public void skipNextPlaysTheNextItemPickingTheDashUrlFromHashJoinedOnes() {
        answers.put("/a.mpd", MPD);
        answers.put("/b.mpd", MPD);
        // The second item's DRM slot holds a promo URL and the DASH URL joined by #, and only the
        // DASH part is requested.
        launchVod(item("v1", url("/a.mpd")), item("v2", "http://x/promo.mp4#" + url("/b.mpd")));
        frag.skipNext();
        idleUntil(() -> count("/b.mpd") == 1, 5000);
        assertEquals("v2", frag.getPlayedVideo().getmVideoId());
        assertTrue(events.contains("onPlaylistNext"));
    }

    @Test
    public void chosenQualityIsSavedAndPreselectedNextTime() {
        answers.put("/a.mpd", MPD);
        launchVod(item("v1", url("/a.mpd")));
        ArrayList<Quality> qualities = new ArrayList<>(Arrays.asList(
                new Quality(800_000, 640, 360), new Quality(2_500_000, 1280, 720)));
        // The quality dialog is opened directly through the fragment's callbacks with two choices.
        frag.completionCallbacks.showQualityControl(qualities);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Picking the second entry and confirming saves it through QualitySettingHelper.
        shadowOf(dialog).clickOnItem(1);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(qualities.get(1), QualitySettingHelper.getSavedQuality());
        frag.completionCallbacks.showQualityControl(qualities);
        shadowOf(Looper.getMainLooper()).idle();
        // The next dialog preselects the saved quality at index 1.
        assertEquals(1, ShadowAlertDialog.getLatestAlertDialog().getListView().getCheckedItemPosition());
    }

    @Test
    public void recreateKeepsThePlaylistItemAndPosition() {
        answers.put("/a.m3u8", "#EXTM3U\n#EXTINF:2,\na.aac\n#EXT-X-ENDLIST\n");
        answers.put("/b.mpd", MPD);
        launchVod(item("v1", url("/a.m3u8")), item("v2", url("/b.mpd")));
        // The 2-second HLS first item runs to its end, then the second item plays to 3000 ms.
        advance(() -> events.contains("onPlaylistNext"));
        playUntil(3000);
        Bundle state = new Bundle();
        // The state is saved before destroy so that start can hand it to the new activity.
        ctl.pause().stop().saveInstanceState(state).destroy();
        // the first item ran to its end, the second did not: the activity stays
        assertFalse(ctl.get().isFinishing());
        start(state);
        // The new activity resumes the second item at the saved position, so its position reaches
        // 3000 ms soon after start.
        idleUntil(() -> api != null && api.getCurrentPlaybackPosition() >= 3000, 5000);
        assertEquals("v2", frag.getPlayedVideo().getmVideoId());
        // The DASH manifest is fetched once per activity, before and after recreation.
        assertEquals(2, count("/b.mpd"));
    }

    @Test
    public void adSchedulePeriodFromArgumentsIsRaisedToItsFloor() {
        answers.put("/a.mpd", MPD);
        launch("arg_content_type", ContentType.VOD, "arg_vod_video_play_list",
                new ArrayList<>(Arrays.asList(item("v1", url("/a.mpd")))),
                "arg_using_ad_injections", true, "arg_ad_schedule_refresh_period", 5000);
        PlayerConfiguration c = ReflectionHelpers.getField(frag, "mPlayerConfiguration");
        // The 5000 ms passed in the arguments is raised to the 10000 ms floor.
        assertEquals(10000, c.getScheduleRefreshPeriod());
    }

    @Test
    public void hostCallbacksOpenTheTrimmedLinkToggleTheBlackoutMessageAndShowTheAdId() {
        answers.put("/a.mpd", MPD);
        launchVod(item("v1", url("/a.mpd")));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "browser.Main";
        // Registers an activity for the exact trimmed URL so the ACTION_VIEW intent resolves; the
        // link passed in has a leading space and a trailing newline.
        shadowOf(ctl.get().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("http://example.com/x")), browser);
        frag.completionCallbacks.onClickThrough(" http://example.com/x\n");
        Intent started = shadowOf(ctl.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("http://example.com/x", started.getDataString());

        View blackout = ctl.get().findViewById(R.id.blackout_default_message);
        frag.completionCallbacks.onBlackoutStart(true);
        assertEquals(View.VISIBLE, blackout.getVisibility());
        frag.completionCallbacks.onBlackoutFinish(true);
        assertEquals(View.GONE, blackout.getVisibility());

        // Debug info is switched on in the fragment's configuration so that the pre-roll id is
        // shown.
        ReflectionHelpers.setField(ReflectionHelpers.getField(frag, "mPlayerConfiguration"), "showDebugInfo", true);
        frag.completionCallbacks.onPreRollStarted("ad-1");
        assertEquals("Ad id: ad-1", ((TextView) ctl.get().findViewById(R.id.debug_info)).getText().toString());
    }

    @Test
    public void liveFromArgumentsFollowsTheSourceOrderGiven() {
        answers.put("/streams", q("{'mpd':['" + url("/a.mpd") + "'],'hls':['" + url("/a.m3u8") + "']}"));
        answers.put("/a.m3u8", "#EXTM3U\n#EXT-X-TARGETDURATION:4\n#EXTINF:4,\na.aac\n");
        // The streams list names mpd first, but the given order HLS, MPD means only the live HLS
        // playlist is requested.
        launch("arg_content_type", ContentType.LIVE, "arg_api_url", url("/streams"),
                "arg_src_order", new ArrayList<>(Arrays.asList(VideoType.HLS, VideoType.MPD)));
        playUntil(1000);
        assertEquals(1, count("/a.m3u8"));
        assertEquals(0, count("/a.mpd"));
    }

    private static String q(String json) {
        // Lets JSON be written with single quotes inside Java strings.
        return json.replace('\'', '"');
    }

    private String url(String path) {
        return server.url(path).toString();
    }

    /**
     * The HLS and DASH URLs follow the id, so v1 gives /v1.m3u8 and /v1.mpd; the DRM DASH slot
     * gets the given URL, and the remaining fields stay null.
     */
    private PlayListItem item(String id, String drmDashUrl) {
        return new PlayListItem(id, url("/" + id + ".m3u8"), url("/" + id + ".mpd"), drmDashUrl,
                null, null, null, null);
    }

    /** How often the path was requested so far. */
    private int count(String path) {
        try {
            RecordedRequest request;
            // A zero timeout drains the requests already received without blocking.
            while ((request = server.takeRequest(0, TimeUnit.MILLISECONDS)) != null) {
                paths.add(request.getPath());
            }
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        return Collections.frequency(paths, path);
    }

    /** Lets the clock run until the current player's position reaches ms. */
    private void playUntil(long ms) {
        // The position is read from the player API captured by the listener, which stays null
        // until the fragment has handed one over.
        advance(() -> api != null && api.getCurrentPlaybackPosition() >= ms);
    }

    /** Idles the main looper, moving the clock on, until cond holds. */
    private void advance(BooleanSupplier cond) {
        idleUntil(() -> {
            // Each check adds 100 ms of looper clock to the 10 ms that idleUntil already moves;
            // the real-time limit is 10 s.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return cond.getAsBoolean();
        }, 10000);
    }

    private void launchVod(PlayListItem... items) {
        launch("arg_content_type", ContentType.VOD,
                "arg_vod_video_play_list", new ArrayList<>(Arrays.asList(items)));
        // Waits until the fragment has passed its player API to the listener.
        idleUntil(() -> api != null, 5000);
    }

    /** Starts the activity with the key/value pairs as the fragment's arguments. */
    private void launch(Object... keyValues) {
        Bundle args = new Bundle();
        // Arguments come as key, value pairs, each stored by its type; anything other than a
        // String, Integer or Boolean must be Serializable, such as ContentType or an ArrayList.
        for (int i = 0; i < keyValues.length; i += 2) {
            String key = (String) keyValues[i];
            Object value = keyValues[i + 1];
            if (value instanceof String) args.putString(key, (String) value);
            else if (value instanceof Integer) args.putInt(key, (Integer) value);
            else if (value instanceof Boolean) args.putBoolean(key, (Boolean) value);
            else args.putSerializable(key, (Serializable) value);
        }
        intent = new Intent(RuntimeEnvironment.getApplication(), ValvoroTVPlayerActivity.class)
                .putExtras(args);
        start(null);
    }

    /** Creates the activity, gives its fragment a listener recording each event, then shows it. */
    private void start(Bundle state) {
        // Passing a saved state restores the fragment as after recreation, while null starts
        // fresh.
        ctl = Robolectric.buildActivity(ValvoroTVPlayerActivity.class, intent).create(state);
        // Runs the pending fragment transaction so the fragment is attached under
        // android.R.id.content before it is looked up.
        ctl.get().getSupportFragmentManager().executePendingTransactions();
        frag = (ValvoroTVPlayerFragment) ctl.get().getSupportFragmentManager()
                .findFragmentById(android.R.id.content);
        // Cleared so the waits see only the API of this new fragment.
        api = null;
        frag.setValvoroTVPlayerListener((ValvoroTVPlayerListener) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {ValvoroTVPlayerListener.class},
                (proxy, method, a) -> {
                    // Records the method name, with the middle argument appended for
                    // three-argument calls, so an error call reads as onErrorValvoroTVPlayer
                    // followed by its error type.
                    events.add(method.getName() + (a != null && a.length == 3 ? a[1] : ""));
                    if (a != null && a[0] instanceof ValvoroTvPlayerApi) {
                        api = (ValvoroTvPlayerApi) a[0];
                    }
                    return null;
                }));
        // The listener is set before start and resume, so events from the start of playback are
        // recorded.
        ctl.start().resume().visible();
    }
}
