package ru.welsavia.channelone.tv1player.util

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Calls the [urls] in order until one answers with a body, which goes to [onResult] on Retrofit's
 * callback executor; [onNone] runs when none answers. A canceled call ends the search silently.
 */
internal fun <T> loadFromFirstWorkingUrl(urls: List<String>, call: (String) -> Call<T>, onNone: () -> Unit = {},
                                         onResult: (T) -> Unit) {
    val url = urls.firstOrNull() ?: return onNone()
    call(url).enqueue(object : Callback<T> {
        override fun onResponse(request: Call<T>, response: Response<T>) {
            response.body()?.let(onResult) ?: onFailure(request, IllegalStateException("HTTP ${response.code()}"))
        }

        override fun onFailure(request: Call<T>, error: Throwable) {
            if (request.isCanceled) return
            Loggi.w("$url failed: $error")
            loadFromFirstWorkingUrl(urls.drop(1), call, onNone, onResult)
        }
    })
}
