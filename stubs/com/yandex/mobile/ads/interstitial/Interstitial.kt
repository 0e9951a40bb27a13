// Stand-in for the Yandex Mobile Ads SDK interstitial ads (com.yandex.mobile.ads.interstitial).
// Loads fail with "no fill" unless AdFill.fillNext(INTERSTITIAL) was called; a filled ad's show()
// reports shown, impression and dismissed on the main thread.
package com.yandex.mobile.ads.interstitial

import android.app.Activity
import android.content.Context
import com.yandex.mobile.ads.common.AdError
import com.yandex.mobile.ads.common.AdFill
import com.yandex.mobile.ads.common.AdRequest
import com.yandex.mobile.ads.common.AdRequestError
import com.yandex.mobile.ads.common.ImpressionData

interface InterstitialAdLoadListener {
    fun onAdLoaded(interstitialAd: InterstitialAd)
    fun onAdFailedToLoad(error: AdRequestError)
}

interface InterstitialAdEventListener {
    fun onAdShown()
    fun onAdFailedToShow(adError: AdError)
    fun onAdDismissed()
    fun onAdClicked()
    fun onAdImpression(impressionData: ImpressionData?)
}

class InterstitialAdLoader(context: Context) {
    fun loadAd(request: AdRequest, listener: InterstitialAdLoadListener) =
        AdFill.load(AdFill.Format.INTERSTITIAL, { listener.onAdLoaded(InterstitialAd()) }, listener::onAdFailedToLoad)
}

class InterstitialAd internal constructor() {
    private var listener: InterstitialAdEventListener? = null
    private var shown = false

    fun setAdEventListener(listener: InterstitialAdEventListener?) { this.listener = listener }

    /**
     * No ad is drawn here: shown, impression and dismissed follow at once, where the SDK keeps the
     * ad on screen until the user closes it; clicks are never reported.
     */
    fun show(activity: Activity) = AdFill.post {
        val l = listener ?: return@post
        if (shown) return@post l.onAdFailedToShow(AdError("Ad already shown"))
        shown = true
        l.onAdShown()
        l.onAdImpression(null)
        l.onAdDismissed()
    }
}
