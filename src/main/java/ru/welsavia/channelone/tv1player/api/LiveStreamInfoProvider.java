package ru.welsavia.channelone.tv1player.api;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Url;
import ru.welsavia.channelone.tv1player.api.model.LiveStreamApiDataSource;
import ru.welsavia.channelone.tv1player.player.model.LiveStreamInfo;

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
        if (dataSource.equals(cachedFor)
                && SystemClock.elapsedRealtime() - cachedAt < dataSource.getCacheTimeStream()) {
            LiveStreamInfo info = cachedInfo;
            new Handler(Looper.getMainLooper()).post(() -> {
                if (!canceled) {
                    listener.onComplete(info, true);
                }
            });
        } else if (dataSource.getWhoamiUrls().isEmpty()) {
            requestStreams(listener);
        } else {
            requestFirstWorking(dataSource.getWhoamiUrls(), 0,
                    url -> api.whoami(url, dataSource.getUserAgent()),
                    whoami -> {
                        if (whoami.proxy) {
                            listener.onError(ErrorType.PROXY_TYPE_BLOCK);
                        } else {
                            requestStreams(listener);
                        }
                    },
                    () -> listener.onError(ErrorType.PROXY_TYPE_ERROR));
        }
    }

    public void cancelActiveCall() {
        canceled = true;
        if (activeCall != null) {
            activeCall.cancel();
        }
    }

    private void requestStreams(LiveStreamPlaylistListener listener) {
        requestFirstWorking(dataSource.getUrls(), 0,
                url -> api.getLiveStreamInfo(url, dataSource.getUserAgent()),
                info -> {
                    if (info.hasStreams()) {
                        cachedInfo = info;
                        cachedFor = dataSource;
                        cachedAt = SystemClock.elapsedRealtime();
                        listener.onComplete(info, false);
                    } else {
                        listener.onError(ErrorType.STREAM_INFO);
                    }
                },
                () -> listener.onError(ErrorType.NETWORK));
    }

    /**
     * Calls urls from index on until one answers with a body, which goes to onAnswer; when none
     * does, onNone runs. Nothing runs after cancelActiveCall.
     */
    private <T> void requestFirstWorking(List<String> urls, int index, Function<String, Call<T>> call,
                                         Consumer<T> onAnswer, Runnable onNone) {
        if (index >= urls.size()) {
            onNone.run();
            return;
        }
        Call<T> current = call.apply(urls.get(index));
        activeCall = current;
        current.enqueue(new Callback<T>() {
            @Override
            public void onResponse(Call<T> c, Response<T> response) {
                if (canceled) {
                    return;
                }
                if (response.isSuccessful() && response.body() != null) {
                    onAnswer.accept(response.body());
                } else {
                    requestFirstWorking(urls, index + 1, call, onAnswer, onNone);
                }
            }

            @Override
            public void onFailure(Call<T> c, Throwable t) {
                if (!canceled) {
                    requestFirstWorking(urls, index + 1, call, onAnswer, onNone);
                }
            }
        });
    }
}
