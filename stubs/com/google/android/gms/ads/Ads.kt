// Stand-in for the Google Mobile Ads SDK, an ad service not rebuilt here: only the members Glob calls.
// No ad is fetched: an empty ad unit id fails with error code 1, any other loads; a shown interstitial is logged.
package com.google.android.gms.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View

class AdSize private constructor() {
    companion object {
        val BANNER = AdSize()
    }
}

open class AdListener {
    open fun onAdLoaded() {}

    open fun onAdFailedToLoad(errorCode: Int) {}
}

class AdRequest {
    class Builder {
        /**
         * The device id is ignored here, whereas the real builder records it as a test device.
         */
        fun addTestDevice(deviceId: String) = this

        fun build() = AdRequest()
    }

    // Later, on the main thread, tells the listener set by then.
    internal fun load(adUnitId: String?, listener: () -> AdListener?, onLoaded: () -> Unit) {
        Handler(Looper.getMainLooper()).post {
            if (adUnitId.isNullOrEmpty()) {
                listener()?.onAdFailedToLoad(1)
            } else {
                onLoaded()
                listener()?.onAdLoaded()
            }
        }
    }
}

class AdView(context: Context) : View(context) {
    var adSize: AdSize? = null
    var adUnitId: String? = null
    var adListener: AdListener? = null

    /**
     * The view stays empty after loading, unlike the real AdView, which draws the ad inside
     * itself.
     */
    fun loadAd(request: AdRequest) = request.load(adUnitId, { adListener }) {}
}

class InterstitialAd(context: Context?) {
    var adUnitId: String? = null
    var isLoaded = false
        private set
    private var adListener: AdListener? = null

    fun setAdListener(adListener: AdListener) {
        this.adListener = adListener
    }

    fun loadAd(request: AdRequest) = request.load(adUnitId, { adListener }) { isLoaded = true }

    fun show() = Log.i("Ads", "Interstitial $adUnitId shown")
}
