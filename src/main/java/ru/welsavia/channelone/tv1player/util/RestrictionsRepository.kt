package ru.welsavia.channelone.tv1player.util

import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.http.GET
import retrofit2.http.Url

/**
 * The blackouts: {"restrictions": [{"start": <epoch ms>, "end": <epoch ms>}]}, from the first URL
 * of the list that answers.
 */
class RestrictionsRepository private constructor(private val api: Api, private val urls: List<String>) {

    data class Restriction(val start: Long, val end: Long)

    class Restrictions(val restrictions: List<Restriction>?)

    interface Api {
        @GET
        fun getRestrictions(@Url url: String): Call<Restrictions>
    }

    /** [onResult] gets the blackouts on the main thread. */
    fun load(onResult: (List<Restriction>) -> Unit) =
        loadFromFirstWorkingUrl(urls, api::getRestrictions) { onResult(it.restrictions.orEmpty()) }

    companion object {
        @JvmStatic
        fun createInstance(retrofit: Retrofit, urls: List<String>) =
            RestrictionsRepository(retrofit.create(Api::class.java), urls)
    }
}
