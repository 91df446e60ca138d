// Stand-in for the ad SDK (ru.valvoro.ctc_android_adsdk), written from its caller
// ModernValvoroTVPlayer; it holds no SDK code. play() GETs the VAST off the main thread and follows
// Wrappers (gotWrapperAd; a failed GET or parse is gotErrorWhileUnwrap, an answer without an ad
// gotNoBannerWhileUnwrap), reports the InLine ad (endProcessingAd, startPlayingAd), shows the
// overlay view in the container for the Linear duration or until skipped, removes it and reports
// endPlayingAd. The listener and the views are called on the main thread, on its looper's clock.
package ru.valvoro.ctc_android_adsdk

import android.os.Handler
import android.os.Looper
import android.view.ViewGroup

import java.util.UUID

import kotlin.coroutines.resume

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

import ru.valvoro.ctc_android_adsdk.adSettings.AdSettings
import ru.valvoro.models.Ad
import ru.valvoro.models.Creative
import ru.valvoro.models.Vast

class AdViewer(private val adSettings: AdSettings, private val url: String) {

    /** Returns once the ad has been shown, or has failed. */
    suspend fun play(container: ViewGroup) {
        val listener = adSettings.vastProcessingListener
        val session = UUID.randomUUID().toString()
        var wrapper = Ad.Wrapper(null, url)
        while (true) {
            val ad = try {
                withContext(Dispatchers.IO) { Vast.load(wrapper.vastAdTagUri) }
            } catch (e: Exception) {
                return onMain { listener.gotErrorWhileUnwrap(wrapper, e, session) }
            }
            when (ad) {
                null -> return onMain { listener.gotNoBannerWhileUnwrap(wrapper, session) }
                is Ad.Wrapper -> {
                    onMain { listener.gotWrapperAd(ad, session) }
                    wrapper = ad
                }
                is Ad.InLine -> return show(ad, container, session)
            }
        }
    }

    private suspend fun show(ad: Ad.InLine, container: ViewGroup, session: String) {
        val listener = adSettings.vastProcessingListener
        val millis = ad.creatives.filterIsInstance<Creative.Linear>().sumOf { it.duration } * 1000
        onMain {
            listener.endProcessingAd(ad, session)
            listener.startPlayingAd(ad, session)
        }
        suspendCancellableCoroutine<Unit> { done ->
            val handler = Handler(Looper.getMainLooper())
            handler.post {
                val overlay = adSettings.vastView()
                container.addView(overlay)
                overlay.show {
                    container.removeView(overlay)
                    listener.endPlayingAd(ad, session)
                    done.resume(Unit)
                }
                handler.postDelayed(overlay::end, millis.toLong())
            }
        }
    }

    private suspend fun onMain(action: () -> Unit) = suspendCancellableCoroutine<Unit> { done ->
        Handler(Looper.getMainLooper()).post {
            action()
            done.resume(Unit)
        }
    }
}
