// Stand-in for the ad SDK's settings and VAST listener, written from their caller
// ModernValvoroTVPlayer; they hold no SDK code.
package ru.valvoro.ctc_android_adsdk.adSettings

import android.content.Context

import ru.valvoro.ctc_android_adsdk.view.AdSDKVastViewOverlay
import ru.valvoro.models.Ad

/** What an AdViewer reports to, and the overlay it shows over its ad. */
open class AdSettings(val vastProcessingListener: VastProcessingListener, val vastView: () -> AdSDKVastViewOverlay)

/** Settings with the host's context holder and activity, which this stand-in does not use. */
@Suppress("UNUSED_PARAMETER")
class ComplexSettings(
    context: () -> Any,
    activity: () -> Context,
    vastProcessingListener: VastProcessingListener,
    vastView: () -> AdSDKVastViewOverlay
) : AdSettings(vastProcessingListener, vastView)

/** The steps of one ad, from its VAST to the end of its play. */
interface VastProcessingListener {

    fun gotWrapperAd(ad: Ad.Wrapper, vastSessionId: String)

    fun gotErrorWhileUnwrap(ad: Ad.Wrapper, error: Throwable, vastSessionId: String)

    fun gotNoBannerWhileUnwrap(ad: Ad.Wrapper, vastSessionId: String)

    fun startPlayingAd(ad: Ad.InLine, vastSessionId: String)

    fun endPlayingAd(ad: Ad.InLine, vastSessionId: String)

    fun endProcessingAd(ad: Ad.InLine, vastSessionId: String)
}
