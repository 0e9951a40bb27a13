// Stand-in for the Yandex Mobile Ads SDK rewarded ads (com.yandex.mobile.ads.rewarded).
// Loads fail with "no fill" unless AdFill.fillNext(REWARDED) was called; a filled ad's show()
// reports shown, impression, rewarded and dismissed on the main thread.
package com.yandex.mobile.ads.rewarded

import android.app.Activity
import android.content.Context
import com.yandex.mobile.ads.common.AdError
import com.yandex.mobile.ads.common.AdFill
import com.yandex.mobile.ads.common.AdRequest
import com.yandex.mobile.ads.common.AdRequestError
import com.yandex.mobile.ads.common.ImpressionData

class Reward(val amount: Int, val type: String)

interface RewardedAdLoadListener {
    fun onAdFailedToLoad(error: AdRequestError)
    fun onAdLoaded(rewardedAd: RewardedAd)
}

interface RewardedAdEventListener {
    fun onRewarded(reward: Reward)
    fun onAdClicked()
    fun onAdDismissed()
    fun onAdFailedToShow(adError: AdError)
    fun onAdImpression(impressionData: ImpressionData?)
    fun onAdShown()
}

class RewardedAdLoader(context: Context) {
    fun loadAd(request: AdRequest, listener: RewardedAdLoadListener) =
        AdFill.load(AdFill.Format.REWARDED, { listener.onAdLoaded(RewardedAd()) }, listener::onAdFailedToLoad)
}

class RewardedAd internal constructor() {
    private var listener: RewardedAdEventListener? = null
    private var shown = false

    fun setAdEventListener(listener: RewardedAdEventListener?) { this.listener = listener }

    /** The reward is granted once the ad was watched, before it is dismissed. */
    fun show(activity: Activity) = AdFill.post {
        val l = listener ?: return@post
        if (shown) return@post l.onAdFailedToShow(AdError("Ad already shown"))
        shown = true
        l.onAdShown()
        l.onAdImpression(null)
        l.onRewarded(Reward(1, "reward"))
        l.onAdDismissed()
    }
}
