package ru.welsavia.channelone.tv1player.api;

import android.os.Handler;
import android.os.Looper;
import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Retrofit with Gson and default timeouts. Callbacks run on the main thread.
 */
public class RetrofitSimpleClient {

    // Every call passes its full URL (@Url), so this base URL is never requested.
    private static final String BASE_URL = "http://localhost/";

    static final OkHttpClient OK_HTTP_CLIENT = new OkHttpClient();

    private static Retrofit client;

    public static synchronized Retrofit getClient() {
        if (client == null) {
            client = build(OK_HTTP_CLIENT);
        }
        return client;
    }

    static Retrofit build(OkHttpClient okHttpClient) {
        return new Retrofit.Builder()
                .baseUrl(BASE_URL)
                .client(okHttpClient)
                .addConverterFactory(GsonConverterFactory.create())
                .callbackExecutor(command -> new Handler(Looper.getMainLooper()).post(command))
                .build();
    }
}
