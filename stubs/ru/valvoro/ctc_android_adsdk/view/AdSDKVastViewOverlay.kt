// Stand-in for the ad SDK's VAST overlay view, written from its caller ModernValvoroTVPlayer; it
// holds no SDK code. It shows a "Go to" and a "Skip" button over the ad and reports them, and its
// start, to the OverlayTrackingListener; a skip ends the ad.
package ru.valvoro.ctc_android_adsdk.view

import android.content.Context
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout

class AdSDKVastViewOverlay(context: Context) : FrameLayout(context) {

    private var trackingListener: OverlayTrackingListener? = null
    private var onEnd: (() -> Unit)? = null

    init {
        addView(LinearLayout(context).apply {
            addView(Button(context).apply {
                text = "Go to"
                setOnClickListener { trackingListener?.trackGoTo() }
            })
            addView(Button(context).apply {
                text = "Skip"
                setOnClickListener {
                    trackingListener?.trackOnSkip()
                    end()
                }
            })
        })
    }

    fun setTrackingListener(listener: OverlayTrackingListener) {
        trackingListener = listener
    }

    /** The ad plays; [onEnd] runs once, at its end or skip. */
    internal fun show(onEnd: () -> Unit) {
        this.onEnd = onEnd
        trackingListener?.trackOnPlay()
    }

    internal fun end() {
        val action = onEnd ?: return
        onEnd = null
        action()
    }
}

/** What the viewer does with the overlay. */
interface OverlayTrackingListener {

    fun trackOnClose()

    fun trackGoTo()

    fun trackOnPlay()

    fun trackOnSkip()
}
