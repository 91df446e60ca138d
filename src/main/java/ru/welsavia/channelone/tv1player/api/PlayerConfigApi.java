/*
 * Declares one Retrofit GET whose full URL is given per call through @Url; the result and config
 * envelopes around RemoteConfig may each come back null.
 */
package ru.welsavia.channelone.tv1player.api;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Url;
import ru.welsavia.channelone.tv1player.api.model.Config;
import ru.welsavia.channelone.tv1player.api.model.JsonRpcResult;
import ru.welsavia.channelone.tv1player.api.model.RemoteConfig;

/**
 * The remote config: {"result": {"config": {...RemoteConfig keys...}}} (stubs/www/config.json).
 */
public interface PlayerConfigApi {

    @GET
    Call<JsonRpcResult<Config<RemoteConfig>>> getRemoteConfig(@Url String url);
}
