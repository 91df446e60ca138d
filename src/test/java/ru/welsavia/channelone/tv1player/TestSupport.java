package ru.welsavia.channelone.tv1player;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

/** Shared test set-up: a local HTTP server with fixed answers, and main looper idling. */
public final class TestSupport {

    private TestSupport() {
    }

    /**
     * A started server answering 200 with the body mapped to the request path, else 404. An unmapped
     * path ending in ".aac" gets an HLS audio segment whose ID3 tag holds the file's name.
     */
    public static MockWebServer serve(Map<String, String> pathToBody) {
        MockWebServer server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String path = request.getPath(), body = pathToBody.get(path);
                if (body == null && path.endsWith(".aac")) {
                    String name = path.substring(path.lastIndexOf('/') + 1, path.length() - 4);
                    return new MockResponse().setBody(new Buffer().write(segment(name)));
                }
                return body == null ? new MockResponse().setResponseCode(HttpURLConnection.HTTP_NOT_FOUND) : new MockResponse().setBody(body);
            }
        });
        try {
            server.start();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return server;
    }

    /** An ID3 tag with a TXXX frame holding text, then 10 s of empty ADTS frames (AAC, 44.1 kHz). */
    static byte[] segment(String text) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] value = text.getBytes(StandardCharsets.UTF_8);
        int frameSize = value.length + 2;
        out.write(new byte[] {'I', 'D', '3', 4, 0, 0, 0, 0, 0, (byte) (frameSize + 10)}, 0, 10);
        out.write(new byte[] {'T', 'X', 'X', 'X', 0, 0, 0, (byte) frameSize, 0, 0, 3, 0}, 0, 12);
        out.write(value, 0, value.length);
        for (int i = 0; i < 431; i++) {
            out.write(new byte[] {(byte) 0xFF, (byte) 0xF1, 0x50, (byte) 0x80, 0x01, (byte) 0xFF, (byte) 0xFC}, 0, 7);
            out.write(new byte[8], 0, 8);
        }
        return out.toByteArray();
    }

    /**
     * Runs the main looper's tasks, moving the clock on by 10 ms (ExoPlayer's thread waits on it),
     * and sleeps until cond holds; AssertionError after timeoutMs.
     */
    public static void idleUntil(BooleanSupplier cond, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (cond.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met within " + timeoutMs + " ms");
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
