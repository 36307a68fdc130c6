// Stand-in for the Google Mobile Ads SDK (not served by any registry here). There is no ad network:
// MobileAds, AdRequest, AdView, AdListener and InterstitialAd keep only the members that the app
// calls. No banner or interstitial ever loads, unless a test's own call fills the next one.
package com.google.android.gms.ads

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import com.google.android.gms.ads.initialization.InitializationStatus
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener

object MobileAds {
    @JvmStatic
    fun initialize(context: Context, listener: OnInitializationCompleteListener) {
        listener.onInitializationComplete(InitializationStatus())
    }
}

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

/** A banner's place in the layout. No ad is served, so it stays empty. */
class AdView(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    fun loadAd(request: AdRequest) {}
}

open class AdListener {
    open fun onAdClosed() {}
}

class InterstitialAd(private val context: Context) {
    var adUnitId: String? = null
    var adListener: AdListener? = null
    var isLoaded = false
        private set

    fun loadAd(request: AdRequest) {
        isLoaded = fillNext
        fillNext = false
    }

    /** Stands for the full-screen ad, closed at once by the user. */
    fun show() {
        isLoaded = false
        shown++
        adListener?.onAdClosed()
    }

    companion object {
        /** Set by a test only: the next interstitial that loads gets an ad. */
        var fillNext = false
        /** How many interstitials were shown in this process. */
        var shown = 0
    }
}
