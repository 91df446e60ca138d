/*
 * Holds the remote player configuration that Gson builds from JSON, using the keys named in the
 * SerializedName annotations. Every raw field is nullable, and the private ones are reached only
 * through computed properties. Those properties fill in defaults and turn second counts into
 * milliseconds, so callers get non-null values from all of them except cacheTimeStream. Each
 * getter recomputes its value on every access, because nothing is stored after construction. The
 * two string constants at the end are the values that the ads engine key is matched against.
 */
package ru.welsavia.channelone.tv1player.api.model

import com.google.gson.annotations.SerializedName
import ru.welsavia.channelone.tv1player.player.model.VideoType

/**
 * Each parameter is nullable, so a key missing from the JSON leaves null, and the getters below
 * decide what that null means.
 */
data class RemoteConfig(
    @SerializedName("api_version") val version: String?,
    @SerializedName("player_title") val title: String?,
    @SerializedName("streams_api_url") val apiUrl: String?,
    @SerializedName("streams_api_urls") val apiUrls: List<String>?,
    @SerializedName("ads_api_url") val apiAdUrl: String?,
    @SerializedName("ads_api_urls") val apiAdUrls: List<String>?,
    @SerializedName("hls_session_url") val hlsSessionUrl: String?,
    @SerializedName("hls_session_urls") val hlsSessionUrls: List<String>?,
    @SerializedName("streams_api_format") val apiFormat: ApiFormat?,
    @SerializedName("pauseroll_delay_sec") val pauseRollDelaySec: Int?,
    @SerializedName("drm_license_server_url") val apiSecureUrl: String?,
    @SerializedName("enable_ad_injections") private val _usingAdInjections: Boolean?,
    @SerializedName("ad_injections_url") val adInjectionScheduleUrl: String?,
    @SerializedName("ad_injections_urls") val adInjectionScheduleUrls: List<String>?,
    @SerializedName("ad_injections_refresh_sec") private val _scheduleRefreshPeriodSec: Int?,
    @SerializedName("auto_playback_after_resume") private val _autoPlaybackAfterResume: Boolean?,
    @SerializedName("connect_timeout_sec") private val _connectTimeoutSec: Int?,
    @SerializedName("read_timeout_sec") private val _readTimeoutSec: Int?,
    @SerializedName("ad_send_cookies") private val _adSendCookies: Boolean?,
    @SerializedName("adfox_getid_url") val adfoxGetIdUrl: String?,
    @SerializedName("net_useragent") val userAgent: String?,
    @SerializedName("show_debug_info") private val _showDebugInfo: Boolean?,
    @SerializedName("tracking") val tracking: Tracking?,
    @SerializedName("src_order") private val _configSourceOrder: List<String>?,
    @SerializedName("one_url_play_tries") private val _oneUrlPlayTries: Int?,
    @SerializedName("restrictions_api_url") private val _restrictionsApiUrl: String?,
    @SerializedName("restrictions_api_urls") private val _restrictionsApiUrls: List<String>?,
    @SerializedName("restrictions_replacement_url") private val _restrictionsReplacementUrl: String?,
    @SerializedName("restrictions_period_sec") private val _restrictionsRefreshPeriodSec: Int?,
    @SerializedName("whoami_urls") val proxyTypeIpList: List<String>?,
    @SerializedName("cache_stream_sec") private val _cacheTimeStreamSec: Int?,
    @SerializedName("ads_engine") private val _adsEngine: String?,
    @SerializedName("enable_tns_heartbeat_during_ads") private val _enableTnsHeartbeatDuringAds: Boolean?,
) {
    // Converts seconds to milliseconds and treats a missing value as 0, so 5 becomes 5000; the
    // next three getters follow the same rule.
    val pauseRollDelay: Int
        get() = (pauseRollDelaySec ?: 0) * 1000

    val scheduleRefreshPeriod: Int
        get() = (_scheduleRefreshPeriodSec ?: 0) * 1000

    val readTimeout: Int
        get() = (_readTimeoutSec ?: 0) * 1000

    val connectTimeout: Int
        get() = (_connectTimeoutSec ?: 0) * 1000

    val isShowDebugInfo: Boolean
        get() = _showDebugInfo ?: false

    val isAdSendCookies: Boolean
        get() = _adSendCookies ?: false

    val isAutoPlaybackAfterResume: Boolean
        get() = _autoPlaybackAfterResume ?: false

    val isUsingAdInjections: Boolean
        get() = _usingAdInjections ?: false

    // A missing value means one try per URL rather than zero.
    val maxTriesForOneUrl: Int
        get() = _oneUrlPlayTries ?: 1

    val srcOrder: List<VideoType>
        get() = sourceOrder

    val restrictionsApiUrl: String
        get() = _restrictionsApiUrl ?: ""

    val restrictionsApiUrls: List<String>
        get() = _restrictionsApiUrls ?: emptyList()

    val restrictionsReplacementUrl: String
        get() = _restrictionsReplacementUrl ?: ""

    // Unlike the other periods, a missing value defaults to 60 seconds, which gives 60000 ms. The
    // value is widened to Long before the multiply.
    val restrictionsRefreshPeriod: Long
        get() = (_restrictionsRefreshPeriodSec ?: 60).toLong() * 1000

    // Stays null when the key is absent, so callers can tell "not set" apart from zero; 30 becomes
    // 30000.
    val cacheTimeStream: Int?
        get() = _cacheTimeStreamSec?.times(1000)

    val adsEngine: AdsSdkType
        get() = adsType

    val isEnableTnsHeartbeatDuringAds: Boolean
        get() = _enableTnsHeartbeatDuringAds ?: false

    // True only for versions such as "1.4"; "2.0", "10.1" and null all give false.
    val isActual: Boolean
        get() = version?.startsWith("1.") ?: false

    // A null or empty list falls back to the default order. Otherwise each entry is matched to an
    // enum name ignoring case, so "hls" gives HLS and an unrecognised name gives UNKNOWN. The
    // result keeps the input's length, order and duplicates.
    private val sourceOrder: List<VideoType>
        get() = if (_configSourceOrder.isNullOrEmpty()) {
            defaultSourceOrder
        } else {
            _configSourceOrder.map {
                when {
                    it.equals(VideoType.MPDP.name, ignoreCase = true) -> VideoType.MPDP
                    it.equals(VideoType.MPD.name, ignoreCase = true) -> VideoType.MPD
                    it.equals(VideoType.HLS.name, ignoreCase = true) -> VideoType.HLS
                    else -> VideoType.UNKNOWN
                }
            }
        }

    private val defaultSourceOrder: List<VideoType>
        get() = listOf(
            VideoType.MPDP,
            VideoType.MPD,
            VideoType.HLS
        )

    // The match is case-sensitive, so only the exact string "modern" selects the modern engine;
    // null, "Modern" or any other text falls back to legacy.
    private val adsType: AdsSdkType
        get() = when (_adsEngine) {
            ADS_TYPE_LEGACY -> AdsSdkType.ADS_LEGACY
            ADS_TYPE_MODERN -> AdsSdkType.ADS_MODERN
            else -> AdsSdkType.ADS_LEGACY
        }
}

/**
 * These are the values that adsType compares the raw ads_engine string against.
 */
const val ADS_TYPE_LEGACY = "legacy"
const val ADS_TYPE_MODERN = "modern"
