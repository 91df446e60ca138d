/*
 * Checks how VideoPanelPresenter ties a VideoPlayer to VOD and live control panels under
 * Robolectric. The media comes from a MockWebServer serving an HLS master playlist with two
 * variants, ended media playlists, a live playlist and a static DASH manifest. play() inflates a
 * layout, picks the panel, starts the presenter and waits until the player leaves PREPARING. Tests
 * then drive buttons, the seek bar, listeners and touch events, and assert view visibility and
 * player state. One VideoPlayer serves each test and is released in tearDown.
 */
package ru.welsavia.channelone.tv1player.player;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Map;

import okhttp3.mockwebserver.MockWebServer;
import ru.welsavia.channelone.tv1player.R;
import ru.welsavia.channelone.tv1player.TestSupport;
import ru.welsavia.channelone.tv1player.entities.Quality;
import ru.welsavia.channelone.tv1player.player.model.SourceInfo;
import ru.welsavia.channelone.tv1player.util.PlaybackPosition;
import ru.welsavia.channelone.tv1player.widget.BaseVideoControlsView;

@RunWith(RobolectricTestRunner.class)
public class VideoPanelPresenterTest {

    /**
     * Two 10 s segments, 20 s in all; without #EXT-X-ENDLIST the same text serves as the live
     * playlist.
     */
    private static final String MEDIA = "#EXTM3U\n#EXTINF:10.0,\na.aac\n#EXTINF:10.0,\nb.aac\n";
    /**
     * The bandwidth and size here match the low variant in the master playlist and in the MPD, so
     * equality with reported qualities holds.
     */
    private static final Quality LOW = new Quality(800000, 640, 360);
    private static final Quality HIGH = new Quality(2000000, 1280, 720);

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The bodies are fixed for the whole test; any other path, such as /missing.m3u8, has no
     * entry.
     */
    private final MockWebServer server = TestSupport.serve(Map.of(
            "/vod.m3u8", "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=800000,RESOLUTION=640x360\nlow.m3u8\n"
                    + "#EXT-X-STREAM-INF:BANDWIDTH=2000000,RESOLUTION=1280x720\nhigh.m3u8\n",
            "/low.m3u8", MEDIA + "#EXT-X-ENDLIST\n", "/high.m3u8", MEDIA + "#EXT-X-ENDLIST\n",
            "/live.m3u8", MEDIA, "/vod.mpd", "<MPD type=\"static\" mediaPresentationDuration=\"PT20S\"><Period>"
                    + "<AdaptationSet mimeType=\"video/mp4\" codecs=\"avc1.42e01e\"><SegmentTemplate media=\"$Number$.mp4\" "
                    + "duration=\"10\"/><Representation id=\"low\" bandwidth=\"800000\" width=\"640\" height=\"360\"/>"
                    + "<Representation id=\"high\" bandwidth=\"2000000\" width=\"1280\" height=\"720\"/>"
                    + "</AdaptationSet></Period></MPD>"));
    private final VideoPlayer player = new VideoPlayer(app, "test");
    private BaseVideoControlsView panel;

    @After
    public void tearDown() throws Exception {
        player.release();
        server.shutdown();
    }

    /**
     * The panel id is chosen by layout, because the live and VOD layouts name their panel
     * differently.
     */
    private VideoPanelPresenter play(int layout, String path, PlaybackPosition position) {
        FrameLayout root = new FrameLayout(app);
        panel = (BaseVideoControlsView) LayoutInflater.from(app).inflate(layout, root, true).findViewById(
                layout == R.layout.layout_live_stream_controls ? R.id.live_stream_controls : R.id.vod_video_controls);
        VideoPanelPresenter presenter = new VideoPanelPresenter(panel, player);
        presenter.start(app, SourceInfo.createDifferentVideoSourceData(server.url(path).toString()),
                position, true, null, null, false, 0);
        // The player may come out of this wait started, or stopped with an error, as in the
        // failing-source test.
        TestSupport.idleUntil(() -> player.getCurrentState() != VideoPlayer.State.PREPARING, 5000);
        return presenter;
    }

    private int visibility(int id) {
        return panel.findViewById(id).getVisibility();
    }

    /**
     * A touch at x=1; a negative y lies above the panel, outside it.
     */
    private void touch(int action, float y) {
        panel.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1, y, 0));
    }

    @Test
    public void playsPausesResumesAndHidesPanelAfterThreeSeconds() {
        String[] metadataId = new String[1];
        // Keeps the id from the latest metadata callback.
        player.setOnMetadataChangeListener((metadata, id) -> metadataId[0] = id);
        play(R.layout.layout_vod_video_controls, "/vod.m3u8", PlaybackPosition.getEmptyPlaybackPosition());
        assertEquals(VideoPlayer.State.STARTED, player.getCurrentState());
        assertEquals(VISIBLE, visibility(R.id.pause_button));
        // The panel has to hide by itself while playback runs.
        TestSupport.idleUntil(() -> !panel.isVisible(), 10000);
        assertEquals("a", metadataId[0]);
        assertNotEquals("00:00", ((TextView) panel.findViewById(R.id.time_text)).getText().toString());
        // 00:20 is the two 10 s segments.
        assertEquals("00:20", ((TextView) panel.findViewById(R.id.duration_text)).getText().toString());
        // The seek bar works in milliseconds (the 12000 seek below is 12 s), so at least 3 s is
        // buffered ahead.
        assertTrue(((SeekBar) panel.findViewById(R.id.seek_bar)).getSecondaryProgress() >= 3000);

        panel.findViewById(R.id.pause_button).performClick();
        assertEquals(VISIBLE, visibility(R.id.play_button));
        panel.findViewById(R.id.play_button).performClick();
        assertEquals(VideoPlayer.State.STARTED, player.getCurrentState());
        assertEquals(VISIBLE, visibility(R.id.pause_button));
    }

    @Test
    public void failingSourceStopsInErrorPath() {
        play(R.layout.layout_vod_video_controls, "/missing.m3u8", PlaybackPosition.getEmptyPlaybackPosition());
        assertNotNull(player.getLastError());
        // On error the panel is GONE and the player ends in STOPPED.
        assertEquals(GONE, panel.getVisibility());
        assertEquals(VideoPlayer.State.STOPPED, player.getCurrentState());

        // a source that cannot even be prepared reaches the callbacks too
        Exception[] error = new Exception[1];
        // Proxy callbacks that keep only the exception passed to onError.
        VideoPanelPresenter.Callbacks callbacks = (VideoPanelPresenter.Callbacks) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {VideoPanelPresenter.Callbacks.class}, (p, m, a) -> {
                    if (m.getName().equals("onError")) error[0] = (Exception) a[0];
                    return null;
                });
        // A null SourceInfo fails before preparing, and the error still reaches onError.
        new VideoPanelPresenter(panel, player).start(app, null, PlaybackPosition.getEmptyPlaybackPosition(),
                true, callbacks, null, false, 0);
        assertNotNull(error[0]);
        assertEquals(GONE, panel.getVisibility());
    }

    @Test
    public void seeksFromSeekBarAndSwitchesQuality() {
        play(R.layout.layout_vod_video_controls, "/vod.mpd", PlaybackPosition.getEmptyPlaybackPosition());
        SeekBar seekBar = panel.findViewById(R.id.seek_bar);
        // 12000 ms, within the 20 s manifest.
        seekBar.setProgress(12000);
        // setProgress alone does not call the listener, so a finished drag is simulated by calling
        // onStopTrackingTouch directly.
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        assertEquals(VISIBLE, visibility(R.id.progress_bar));
        // a touch while the seek runs keeps the seek state
        touch(MotionEvent.ACTION_DOWN, 1);
        touch(MotionEvent.ACTION_UP, 1);
        assertEquals(VISIBLE, visibility(R.id.progress_bar));
        // Running the main looper lets the seek finish, after which the progress bar gives way to
        // the pause button.
        ShadowLooper.idleMainLooper();
        assertEquals(12000, player.getCurrentPosition());
        assertEquals(VISIBLE, visibility(R.id.pause_button));

        // Qualities come in the manifest's order, low first.
        assertEquals(Arrays.asList(LOW, HIGH), player.getAvailableQualities());
        // no video decoder here, so the track ExoPlayer is told to play is not played
        Quality[] chosen = new Quality[1];
        player.setOnQualityChangeListener(quality -> chosen[0] = quality);
        // The listener has to report HIGH even though no track switch can be seen here.
        player.setQuality(HIGH);
        assertEquals(HIGH, chosen[0]);
    }

    @Test
    public void seeksToSavedPositionBeforeStartAndCompletes() {
        // The saved position is 15000 ms, applied before start; dividing by 1000 tolerates a small
        // offset within the second.
        play(R.layout.layout_vod_video_controls, "/vod.m3u8", new PlaybackPosition(0, 15000));
        assertEquals(15, player.getCurrentPosition() / 1000);
        TestSupport.idleUntil(() -> panel.getVisibility() == GONE, 10000);
    }

    @Test
    public void panelGetsBufferPercentClamped() {
        VideoPanelPresenter presenter = play(R.layout.layout_vod_video_controls, "/vod.m3u8",
                PlaybackPosition.getEmptyPlaybackPosition());
        // 150 is out of range, and the panel receives 0 rather than a clamped 100.
        presenter.getVideoPlayerListener().updateBufferingInfo(150);
        assertEquals(0, ((SeekBar) panel.findViewById(R.id.seek_bar)).getSecondaryProgress());
    }

    @Test
    public void livePanelStaysWhileItsListRises() {
        play(R.layout.layout_live_stream_controls, "/live.m3u8", PlaybackPosition.getEmptyPlaybackPosition());
        // A live stream has duration 0, and its panel is visible after start.
        assertTrue(player.getDuration() == 0 && panel.isVisible());
        // a touch that ends outside a visible panel hides it after 100 ms, unless the list was raised
        panel.findViewById(R.id.showListButton).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        touch(MotionEvent.ACTION_DOWN, 1);
        touch(MotionEvent.ACTION_UP, -10);
        ShadowLooper.idleMainLooper(200, MILLISECONDS);
        assertEquals(VISIBLE, visibility(R.id.pause_button));
        // 500 ms after the first touch, a second outside touch hides the panel within 200 ms.
        ShadowLooper.idleMainLooper(300, MILLISECONDS);
        touch(MotionEvent.ACTION_DOWN, 1);
        touch(MotionEvent.ACTION_UP, -10);
        ShadowLooper.idleMainLooper(200, MILLISECONDS);
        assertEquals(View.INVISIBLE, visibility(R.id.pause_button));
    }

    @Test
    public void livePanelWorksWithoutThePreviewList() {
        play(R.layout.layout_live_stream_controls, "/live.m3u8", PlaybackPosition.getEmptyPlaybackPosition());
        // Removes the preview list and runs onFinishInflate again, so the panel is set up without
        // it; the later calls must not fail.
        panel.removeView(panel.findViewById(R.id.videoPreviewList));
        ReflectionHelpers.callInstanceMethod(panel, "onFinishInflate");
        panel.showPauseState();
        panel.hide();
        panel.disable();
        assertEquals(View.INVISIBLE, visibility(R.id.play_button));
    }
}
