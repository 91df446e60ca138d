package ru.welsavia.channelone.tv1player.api;

import android.content.Context;
import java.util.concurrent.TimeUnit;
import retrofit2.Retrofit;

/**
 * Retrofit like {@link RetrofitSimpleClient}, with the given timeouts in milliseconds.
 */
public class RetrofitOkHttpClient {

    public static Retrofit getClient(Context context, int connectTimeout, int readTimeout) {
        // newBuilder() shares the connection pool and threads of the simple client.
        return RetrofitSimpleClient.build(RetrofitSimpleClient.OK_HTTP_CLIENT.newBuilder()
                .connectTimeout(connectTimeout, TimeUnit.MILLISECONDS)
                .readTimeout(readTimeout, TimeUnit.MILLISECONDS)
                .build());
    }
}
