/*
 * Runs the whole app under Robolectric against local stub files. A MockWebServer dispatcher
 * answers each request from a file under stubs/www and records it in a list shared across threads.
 * The "chp" preferences are written before the launcher is built, because its onCreate reads them.
 * The started activity is then built from the captured intent, and the main looper is driven
 * before the view tree, player lines, grouped warnings and requests are printed.
 */
package ru.welsavia.channelone.tv1player;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.callavex.spagreen.SplashScreenActivity;

import java.io.File;
import java.net.HttpURLConnection;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The start, not a test (asserts nothing): Robolectric is the host. Serves stubs/www at
 * http://localhost:8765/, points the app's "chp" settings there, starts the launcher, launches the
 * activity it starts, lets it run 15 s and prints the screen, warnings and requests.
 * Run: mvn -q -Pexample test
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() throws Exception {
        // Synchronized because the dispatcher adds entries from server threads while this thread
        // reads them at the end.
        List<String> requests = Collections.synchronizedList(new ArrayList<>());
        MockWebServer server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Only the encoded path is used, so a query is ignored: "/config.json?x=1" reads
                // stubs/www/config.json, while "/" names the folder itself and gets 404.
                File file = new File("stubs/www", request.getRequestUrl().encodedPath());
                MockResponse response = new MockResponse().setResponseCode(HttpURLConnection.HTTP_NOT_FOUND);
                try {
                    if (file.isFile()) {
                        response = new MockResponse().setBody(new Buffer().write(Files.readAllBytes(file.toPath())));
                    }
                } catch (Exception e) {
                    // A file that exists but cannot be read answers 500 instead of 404.
                    response = new MockResponse().setResponseCode(HttpURLConnection.HTTP_INTERNAL_ERROR);
                }
                // getPath keeps the query, so the log shows the request as it was sent.
                requests.add(request.getMethod() + " " + request.getPath() + " -> " + response.getStatus());
                return response;
            }
        });
        server.start(8765);
        String base = "http://localhost:8765/";
        // commit() writes synchronously, so epg_url is stored before SplashScreenActivity.onCreate
        // reads it just below.
        RuntimeEnvironment.getApplication().getSharedPreferences("chp", Context.MODE_PRIVATE).edit()
                .putString("epg_url", base + "xmltv.xml.gz")
                .putString("remote_config_url", base + "config.json")
                .commit();

        Activity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        // A one-element array lets the lambda hand the found intent back to this method.
        Intent[] next = new Intent[1];
        TestSupport.idleUntil(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null, 30_000);
        @SuppressWarnings("unchecked")
        Class<Activity> type = (Class<Activity>) Class.forName(next[0].getComponent().getClassName());
        // Built from the captured intent so its extras, such as the remote config URL, reach the
        // screen.
        Activity screen = Robolectric.buildActivity(type, next[0]).setup().get();
        // 150 steps of 100 ms give 15 s of looper time, and the real sleep between steps lets work
        // on other threads, such as the server, advance.
        for (int i = 0; i < 150; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }

        System.out.println("== Screen: " + type.getSimpleName() + " (launched by " + splash.getClass().getSimpleName() + ")");
        print(screen.getWindow().getDecorView(), "  ");
        System.out.println("== Player");
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("VideoPanelPresenter")) {
            if (item.msg.startsWith("Start playing") || item.msg.startsWith("onStarted")) {
                System.out.println("  " + item.msg);
            }
        }
        System.out.println("== Warnings and errors logged");
        // LinkedHashMap keeps first-seen order and merge counts repeats, so one message logged
        // three times prints once with "(x3)".
        Map<String, Integer> logged = new LinkedHashMap<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // WARN and the higher ERROR and ASSERT levels pass.
            if (item.type >= Log.WARN) {
                logged.merge(item.tag + ": " + item.msg + (item.throwable != null ? " (" + item.throwable + ")" : ""), 1, Integer::sum);
            }
        }
        logged.forEach((line, n) -> System.out.println("  " + line + (n > 1 ? " (x" + n + ")" : "")));
        System.out.println("== Requests");
        // Iterating a synchronized list needs its lock held by hand.
        synchronized (requests) {
            requests.forEach(r -> System.out.println("  " + r));
        }
        server.shutdown();
    }

    /** Prints the shown views that have an id or a text, indented by depth. */
    private static void print(View view, String indent) {
        // A hidden view returns before its children are visited, so its whole subtree is left out.
        if (!view.isShown()) {
            return;
        }
        String id = "";
        if (view.getId() != View.NO_ID) {
            try {
                id = " #" + view.getResources().getResourceEntryName(view.getId());
            } catch (RuntimeException e) {
                // Ids with no resource entry, such as ones generated at runtime, throw here and
                // are printed as numbers.
                id = " #" + view.getId();
            }
        }
        CharSequence text = view instanceof TextView ? ((TextView) view).getText() : null;
        // Views with neither an id nor text print nothing, but their children are still walked.
        if (!id.isEmpty() || (text != null && text.length() > 0)) {
            System.out.println(indent + view.getClass().getSimpleName() + id + (text != null && text.length() > 0 ? " \"" + text + "\"" : ""));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
