package ru.welsavia.channelone.tv1player.util

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Calls the [urls] in order until one answers with a body, which goes to [onResult] on Retrofit's
 * callback executor. Nothing is reported when none answers.
 */
internal fun <T> loadFromFirstWorkingUrl(urls: List<String>, call: (String) -> Call<T>, onResult: (T) -> Unit) {
    val url = urls.firstOrNull() ?: return
    call(url).enqueue(object : Callback<T> {
        override fun onResponse(request: Call<T>, response: Response<T>) {
            response.body()?.let(onResult) ?: onFailure(request, IllegalStateException("HTTP ${response.code()}"))
        }

        override fun onFailure(request: Call<T>, error: Throwable) {
            Loggi.w("$url failed: $error")
            loadFromFirstWorkingUrl(urls.drop(1), call, onResult)
        }
    })
}
