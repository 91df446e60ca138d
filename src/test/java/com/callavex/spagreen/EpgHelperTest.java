/*
 * Robolectric tests of EPG handling. The splash screen downloads the gzipped guide from a
 * MockWebServer and then starts the player, and EpgHelper parses guide and API answers, unzips
 * archives and formats programme times. start() writes the guide and remote config URLs to the
 * "chp" preferences before it creates the activity, then waits for the activity to finish. The
 * server is shut down after each test.
 */
package com.callavex.spagreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import ru.welsavia.channelone.tv1player.TestSupport;
import ru.welsavia.channelone.tv1player.player.ValvoroTVPlayerActivity;

@RunWith(RobolectricTestRunner.class)
public class EpgHelperTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private MockWebServer server;

    @After
    public void tearDown() throws Exception {
        // The server is null when a test never created one.
        if (server != null) server.shutdown();
    }

    private SharedPreferences.Editor chp() {
        return ctx.getSharedPreferences("chp", Context.MODE_PRIVATE).edit();
    }

    private static byte[] read(String path) throws Exception {
        return Files.readAllBytes(Paths.get(path));
    }

    private SplashScreenActivity start() {
        chp().putString("epg_url", server.url("/xmltv.xml.gz").toString())
                .putString("remote_config_url", "http://cfg/config.json").commit();
        SplashScreenActivity a = Robolectric.buildActivity(SplashScreenActivity.class).create().get();
        TestSupport.idleUntil(a::isFinishing, 5000);
        return a;
    }

    @Test
    public void startDownloadsGuideThenOpensPlayer() throws Exception {
        server = new MockWebServer();
        // The stub file is served as raw bytes so that the gzip stream stays intact.
        server.enqueue(new MockResponse().setBody(new Buffer().write(read("stubs/www/xmltv.xml.gz"))));
        SplashScreenActivity a = start();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(ValvoroTVPlayerActivity.class.getName(), next.getComponent().getClassName());
        // The remote config URL saved in preferences is passed on to the player as an extra.
        assertEquals("http://cfg/config.json", next.getStringExtra("arg_remote_config_url"));
        // This parses the guide the splash just downloaded; in the stub, channel ch2 has two
        // programmes.
        List<ItemProgram> list = EpgHelper.parseXmlprogtv(a, "ch2");
        assertEquals(2, list.size());
        assertEquals("Cartoons", list.get(0).text);
        assertEquals("Football match", list.get(1).desc);
        assertEquals("20:30", list.get(1).start_time);
        assertEquals("22:00", list.get(1).stop_time);
    }

    @Test
    public void failedDownloadKeepsOldFile() throws Exception {
        File f = new File(ctx.getFilesDir(), "xmltv.xml");
        // The existing file shows whether a failed download overwrote it.
        Files.write(f.toPath(), "old".getBytes());
        // No path is served here, so the guide request gets no guide.
        server = TestSupport.serve(Collections.emptyMap());
        start();
        assertEquals("old", new String(Files.readAllBytes(f.toPath())));
        // an answer that is not gzip
        server.shutdown();
        server = TestSupport.serve(Collections.singletonMap("/xmltv.xml.gz", "<tv/>"));
        start();
        assertEquals("old", new String(Files.readAllBytes(f.toPath())));
    }

    @Test
    public void apiAnswerGivesChannelProgrammes() throws Exception {
        String xml = new String(read("stubs/www/rest-api/func0.php"), StandardCharsets.UTF_8);
        server = TestSupport.serve(Collections.singletonMap("/rest-api/func0.php", xml));
        // The API URL is read from preferences, just as start() supplies the guide URL.
        chp().putString("epg_api_url", server.url("/rest-api/func0.php").toString()).commit();
        List<ItemProgram> list = EpgHelper.parseXmlprogtv2(ctx, "ch1");
        assertEquals(2, list.size());
        assertEquals("News", list.get(0).text);
        assertEquals("Film", list.get(1).text);
        assertEquals("22:30", list.get(1).stop_time);
    }

    @Test
    public void unZipWritesTheEntry() throws Exception {
        File zip = new File(ctx.getCacheDir(), "data.zip");
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(zip))) {
            z.putNextEntry(new ZipEntry("xmltv.xml"));
            z.write("epg".getBytes());
        }
        // The entry is written to a file named after the archive without its extension, and the
        // archive is deleted afterwards.
        File out = EpgHelper.unZip(zip, true);
        assertEquals("data", out.getName());
        assertEquals("epg", new String(Files.readAllBytes(out.toPath())));
        assertFalse(zip.exists());
    }

    @Test
    public void offsetSignMovesHour() {
        // With no offset saved, the time is shown as given.
        assertEquals("20:15", EpgHelper.time_string(ctx, "20240101201500 +0300"));
        // The saved sign works in reverse: +3 moves 20:15 back to 17:15, and -3 moves it forward
        // to 23:15.
        chp().putString("chp", "+3").commit();
        assertEquals("17:15", EpgHelper.time_string(ctx, "20240101201500 +0300"));
        chp().putString("chp", "-3").commit();
        assertEquals("23:15", EpgHelper.time_string(ctx, "20240101201500 +0300"));
        chp().putString("chp", "-2").commit();
        // Crossing midnight wraps the hour: 23:59 with -2 gives 1:59, with no leading zero.
        assertEquals("1:59", EpgHelper.time_string(ctx, "20240101235900 +0300"));
        chp().putString("chp", "+3").commit();
        // 01:30 with +3 wraps back to 22:30 of the day before.
        assertEquals("22:30", EpgHelper.time_string(ctx, "20240102013000 +0300"));
    }

    @Test
    public void timeMillReadsAllFields() {
        // The expected value reads the same fields as local time, so the +0300 suffix does not
        // shift the result.
        long expected = LocalDateTime.of(2024, 2, 29, 21, 5, 9)
                .atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        assertEquals(expected, EpgHelper.time_mill("20240229210509 +0300"));
    }
}
