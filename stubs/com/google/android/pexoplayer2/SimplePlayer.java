// Stand-in for the video engine (pexoplayer2): decodes nothing, written from its caller
// (ru.welsavia.channelone.tv1player.player.VideoPlayer). prepare() GETs the source off the main
// thread: an HTTP error or I/O failure is a player error, else the player is ready. An HLS master
// playlist's variants are the video tracks and its SUBTITLES media the text tracks; the first
// variant is fetched for the duration. A media playlist with #EXT-X-ENDLIST lasts the sum of its
// #EXTINF, any other source is live. The position follows SystemClock.uptimeMillis() while
// playing and stops at the duration (ended). Each #EXT-X-DATERANGE ID is reported once as
// Metadata when playback first starts. The listener is called on the main thread.
package com.google.android.pexoplayer2;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.pexoplayer2.metadata.Metadata;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SimplePlayer {

    public interface Listener {

        void onReady();

        void onSeekProcessed();

        void onMetadata(Metadata metadata);

        void onEnded();

        void onError(Exception error);
    }

    /** A video variant (bitrate, width, height) or a subtitles track (language, name). */
    public static class Track {

        public final String url;
        public final int bitrate;
        public final int width;
        public final int height;
        public final String language;
        public final String name;

        Track(String url, int bitrate, int width, int height, String language, String name) {
            this.url = url;
            this.bitrate = bitrate;
            this.width = width;
            this.height = height;
            this.language = language;
            this.name = name;
        }
    }

    private static final Pattern ATTRIBUTE = Pattern.compile("([A-Z0-9-]+)=(\"[^\"]*\"|[^,]*)");

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final String mUserAgent;
    private final Listener mListener;
    private Source mSource = new Source();
    private int mSelectedVideoTrack;
    private long mPosition;
    /** Uptime when playback last started, or -1 while not playing. */
    private long mPlayingSince = -1;
    private boolean mMetadataReported;
    private volatile boolean mReleased;
    private final Runnable mEnd = this::end;

    public SimplePlayer(String userAgent, Listener listener) {
        mUserAgent = userAgent;
        mListener = listener;
    }

    public void prepare(String url) {
        new Thread(() -> {
            try {
                Source source = new Source();
                source.parse(url, get(url));
                if (!source.videoTracks.isEmpty()) {
                    String first = source.videoTracks.get(0).url;
                    source.parse(first, get(first));
                }
                post(() -> {
                    mSource = source;
                    mListener.onReady();
                });
            } catch (IOException | RuntimeException e) {
                post(() -> mListener.onError(e));
            }
        }).start();
    }

    public void play() {
        if (isPlaying()) return;
        mPlayingSince = SystemClock.uptimeMillis();
        if (!isLive()) mHandler.postDelayed(mEnd, getDuration() - mPosition);
        if (!mMetadataReported) {
            mMetadataReported = true;
            for (String id : mSource.dateRangeIds) {
                post(() -> mListener.onMetadata(new Metadata(id)));
            }
        }
    }

    public void pause() {
        mPosition = getPosition();
        mPlayingSince = -1;
        mHandler.removeCallbacks(mEnd);
    }

    public void seekTo(long position) {
        boolean playing = isPlaying();
        pause();
        mPosition = Math.max(0, isLive() ? position : Math.min(position, getDuration()));
        if (playing) play();
        post(mListener::onSeekProcessed);
    }

    public boolean isPlaying() {
        return mPlayingSince >= 0;
    }

    public boolean isLive() {
        return !mSource.ended;
    }

    /** The duration in ms, 0 for a live source. */
    public long getDuration() {
        return mSource.ended ? Math.round(mSource.seconds * 1000) : 0;
    }

    public long getPosition() {
        if (!isPlaying()) return mPosition;
        long position = mPosition + SystemClock.uptimeMillis() - mPlayingSince;
        return isLive() ? position : Math.min(position, getDuration());
    }

    /** Nothing is decoded: a whole on-demand source counts as loaded, a live one up to now. */
    public long getBufferedPosition() {
        return isLive() ? getPosition() : getDuration();
    }

    public List<Track> getVideoTracks() {
        return mSource.videoTracks;
    }

    public List<Track> getTextTracks() {
        return mSource.textTracks;
    }

    public int getSelectedVideoTrack() {
        return mSelectedVideoTrack;
    }

    /** Switches to the variant: its playlist is loaded, and a failure is a player error. */
    public void selectVideoTrack(int index) {
        mSelectedVideoTrack = index;
        String url = mSource.videoTracks.get(index).url;
        new Thread(() -> {
            try {
                get(url);
            } catch (IOException e) {
                post(() -> mListener.onError(e));
            }
        }).start();
    }

    public void release() {
        mReleased = true;
        pause();
    }

    private void end() {
        pause();
        mListener.onEnded();
    }

    private void post(Runnable runnable) {
        mHandler.post(() -> {
            if (!mReleased) runnable.run();
        });
    }

    private String get(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        connection.setRequestProperty("User-Agent", mUserAgent);
        try {
            if (connection.getResponseCode() >= 400) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
            }
            try (InputStream in = connection.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } finally {
            connection.disconnect();
        }
    }

    /** What the playlists of a source tell. */
    private static class Source {

        final List<Track> videoTracks = new ArrayList<>();
        final List<Track> textTracks = new ArrayList<>();
        final List<String> dateRangeIds = new ArrayList<>();
        double seconds;
        boolean ended;

        void parse(String url, String playlist) throws IOException {
            String[] lines = playlist.split("\r?\n");
            for (int i = 0; i < lines.length; i++) {
                String line = lines[i].trim();
                Map<String, String> attributes = attributes(line);
                if (line.startsWith("#EXT-X-STREAM-INF:") && i + 1 < lines.length) {
                    String[] size = attributes.getOrDefault("RESOLUTION", "0x0").split("x");
                    videoTracks.add(new Track(new URL(new URL(url), lines[++i].trim()).toString(),
                            Integer.parseInt(attributes.getOrDefault("BANDWIDTH", "0")),
                            Integer.parseInt(size[0]), Integer.parseInt(size[1]), null, null));
                } else if (line.startsWith("#EXT-X-MEDIA:") && "SUBTITLES".equals(attributes.get("TYPE"))) {
                    textTracks.add(new Track(null, 0, 0, 0, attributes.get("LANGUAGE"), attributes.get("NAME")));
                } else if (line.startsWith("#EXTINF:")) {
                    seconds += Double.parseDouble(line.substring(8).split(",")[0]);
                } else if (line.startsWith("#EXT-X-DATERANGE:") && attributes.containsKey("ID")) {
                    dateRangeIds.add(attributes.get("ID"));
                } else if (line.equals("#EXT-X-ENDLIST")) {
                    ended = true;
                }
            }
        }

        private static Map<String, String> attributes(String line) {
            Map<String, String> attributes = new HashMap<>();
            Matcher matcher = ATTRIBUTE.matcher(line.substring(line.indexOf(':') + 1));
            while (matcher.find()) {
                attributes.put(matcher.group(1), matcher.group(2).replace("\"", ""));
            }
            return attributes;
        }
    }
}
