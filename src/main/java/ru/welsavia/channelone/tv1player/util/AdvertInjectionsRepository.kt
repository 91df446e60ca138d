package ru.welsavia.channelone.tv1player.util

import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.http.GET
import retrofit2.http.Url

/**
 * The ad injection schedule: {"injections": [{"start": <epoch ms>, "duration": <seconds>}]}, from
 * the first URL of the list that answers. Each entry is an ad break.
 */
class AdvertInjectionsRepository private constructor(private val api: Api, private val urls: List<String>) {

    data class Injection(val start: Long, val duration: Double)

    class Schedule(val injections: List<Injection>?)

    interface Api {
        @GET
        fun getSchedule(@Url url: String): Call<Schedule>
    }

    /** [onResult] gets the schedule on the main thread. */
    fun load(onResult: (List<Injection>) -> Unit) =
        loadFromFirstWorkingUrl(urls, api::getSchedule) { onResult(it.injections.orEmpty()) }

    companion object {
        @JvmStatic
        fun createInstance(retrofit: Retrofit, urls: List<String>) =
            AdvertInjectionsRepository(retrofit.create(Api::class.java), urls)
    }
}
