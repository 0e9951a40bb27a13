// Stand-in for the Yandex Mobile Ads SDK app-open ads (com.yandex.mobile.ads.appopenad).
// Loads fail with "no fill" unless AdFill.fillNext(APP_OPEN) was called; a filled ad's show()
// reports shown, impression and dismissed on the main thread.
package com.yandex.mobile.ads.appopenad

import android.app.Activity
import android.content.Context
import com.yandex.mobile.ads.common.AdError
import com.yandex.mobile.ads.common.AdFill
import com.yandex.mobile.ads.common.AdRequest
import com.yandex.mobile.ads.common.AdRequestError
import com.yandex.mobile.ads.common.ImpressionData

interface AppOpenAdLoadListener {
    fun onAdLoaded(appOpenAd: AppOpenAd)
    fun onAdFailedToLoad(error: AdRequestError)
}

interface AppOpenAdEventListener {
    fun onAdClicked()
    fun onAdDismissed()
    fun onAdFailedToShow(adError: AdError)
    fun onAdImpression(impressionData: ImpressionData?)
    fun onAdShown()
}

class AppOpenAdLoader(context: Context) {
    fun loadAd(request: AdRequest, listener: AppOpenAdLoadListener) =
        AdFill.load(AdFill.Format.APP_OPEN, { listener.onAdLoaded(AppOpenAd()) }, listener::onAdFailedToLoad)
}

class AppOpenAd internal constructor() {
    private var listener: AppOpenAdEventListener? = null
    private var shown = false

    fun setAdEventListener(listener: AppOpenAdEventListener?) { this.listener = listener }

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
