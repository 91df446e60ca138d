/*
 * A request takes one of three paths: a fresh cached answer is posted back, the streams URLs are
 * tried directly, or the whoami check runs first and then leads to them. Each network call is
 * recorded by active so cancelActiveCall can cancel it, and each outcome passes through report.
 * The cache fields are static, so all instances share one cache. Once canceled, an instance stays
 * canceled, since nothing clears the flag.
 */
package ru.welsavia.channelone.tv1player.api;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import kotlin.Unit;
import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Url;
import ru.welsavia.channelone.tv1player.api.model.LiveStreamApiDataSource;
import ru.welsavia.channelone.tv1player.player.model.LiveStreamInfo;
import ru.welsavia.channelone.tv1player.util.FirstWorkingUrlKt;

/**
 * Fetches the live stream info (stubs/www/streams.json) from the first streams API URL that
 * answers. When whoami URLs are configured, the first of them that answers (stubs/www/whoami.json,
 * {"proxy": false}) must not report a proxy. An answer is reused for cacheTimeStream ms.
 * The listener is called on the main thread.
 */
public class LiveStreamInfoProvider {

    public interface LiveStreamPlaylistListener {
        void onComplete(LiveStreamInfo liveStreamInfo, boolean isFromCache);

        void onError(ErrorType errorType);
    }

    public enum ErrorType {
        NETWORK,
        STREAM_INFO,
        PROXY_TYPE_BLOCK,
        PROXY_TYPE_ERROR
    }

    interface StreamsApi {
        @GET
        Call<LiveStreamInfo> getLiveStreamInfo(@Url String url, @Header("User-Agent") String userAgent);

        @GET
        Call<Whoami> whoami(@Url String url, @Header("User-Agent") String userAgent);
    }

    static class Whoami {
        boolean proxy;
    }

    // The last answer and the data source it was fetched for.
    private static LiveStreamInfo cachedInfo;
    private static LiveStreamApiDataSource cachedFor;
    private static long cachedAt;

    private final StreamsApi api;
    private final LiveStreamApiDataSource dataSource;
    private Call<?> activeCall;
    private boolean canceled;

    public LiveStreamInfoProvider(Retrofit client, LiveStreamApiDataSource dataSource) {
        this.api = client.create(StreamsApi.class);
        this.dataSource = dataSource;
    }

    public void requestLiveStreamInfo(LiveStreamPlaylistListener listener) {
        // Data-class equality compares all four fields of the data source. With cacheTimeStream
        // 30000, an answer stored 20 s ago is reused and one stored 40 s ago is fetched again; a
        // value of 0 or less never reuses.
        if (dataSource.equals(cachedFor)
                && SystemClock.elapsedRealtime() - cachedAt < dataSource.getCacheTimeStream()) {
            LiveStreamInfo info = cachedInfo;
            // The post delivers the cached answer later, on the main thread, even when the call
            // came from there; cancel still suppresses it.
            new Handler(Looper.getMainLooper()).post(() -> {
                if (!canceled) {
                    listener.onComplete(info, true);
                }
            });
        } else if (dataSource.getWhoamiUrls().isEmpty()) {
            requestStreams(listener);
        } else {
            // The failure callback reports PROXY_TYPE_ERROR; a whoami answer with proxy true
            // reports PROXY_TYPE_BLOCK, and only false goes on to the streams URLs.
            FirstWorkingUrlKt.loadFromFirstWorkingUrl(dataSource.getWhoamiUrls(),
                    url -> active(api.whoami(url, dataSource.getUserAgent())),
                    () -> report(() -> listener.onError(ErrorType.PROXY_TYPE_ERROR)),
                    whoami -> report(() -> {
                        if (whoami.proxy) {
                            listener.onError(ErrorType.PROXY_TYPE_BLOCK);
                        } else {
                            requestStreams(listener);
                        }
                    }));
        }
    }

    public void cancelActiveCall() {
        // The flag is set first, so callbacks already queued on the main thread are dropped too.
        canceled = true;
        if (activeCall != null) {
            activeCall.cancel();
        }
    }

    private void requestStreams(LiveStreamPlaylistListener listener) {
        FirstWorkingUrlKt.loadFromFirstWorkingUrl(dataSource.getUrls(),
                url -> active(api.getLiveStreamInfo(url, dataSource.getUserAgent())),
                () -> report(() -> listener.onError(ErrorType.NETWORK)),
                info -> report(() -> {
                    // Only an answer with streams is cached; an empty one is reported as
                    // STREAM_INFO and leaves the earlier cache in place.
                    if (info.hasStreams()) {
                        cachedInfo = info;
                        cachedFor = dataSource;
                        cachedAt = SystemClock.elapsedRealtime();
                        listener.onComplete(info, false);
                    } else {
                        listener.onError(ErrorType.STREAM_INFO);
                    }
                }));
    }

    // The call cancelActiveCall cancels; a canceled call ends the search for a working URL.
    private <T> Call<T> active(Call<T> call) {
        activeCall = call;
        return call;
    }

    // Nothing reaches the listener after cancelActiveCall.
    private Unit report(Runnable action) {
        if (!canceled) {
            action.run();
        }
        // The Kotlin helper takes Kotlin function types, so a Java lambda passed to it must return
        // Unit.INSTANCE.
        return Unit.INSTANCE;
    }
}
