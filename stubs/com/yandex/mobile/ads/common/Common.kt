// Stand-in for the Yandex Mobile Ads SDK (com.yandex.mobile.ads.common): SDK start, requests, errors
// and results, with only the members the project calls. No ad is ever fetched: every load ends in
// "no fill" unless a test's own call to AdFill.fillNext makes the next load of that format fill.
package com.yandex.mobile.ads.common

import android.content.Context
import android.os.Handler
import android.os.Looper

object YandexAds {
    @Volatile var userConsent: Boolean? = null
        private set

    fun setUserConsent(consent: Boolean) { userConsent = consent }

    /**
     * Both calls do nothing here; the SDK turns on its log output and its on-screen error
     * indicator with them.
     */
    fun enableLogging(enabled: Boolean) {}

    fun enableDebugErrorIndicator(enabled: Boolean) {}

    /** Reports completion on the main thread, as the SDK does. */
    fun initialize(context: Context, listener: () -> Unit) {
        AdFill.post(listener)
    }
}

class AdRequest private constructor(val adUnitId: String) {
    class Builder(private val adUnitId: String) {
        fun build() = AdRequest(adUnitId)
    }
}

class AdRequestError(val code: Int, val description: String)

class AdError(val description: String)

class ImpressionData(val rawData: String)

sealed class AdBindingResult {
    object Success : AdBindingResult()
    class Failure(val description: String) : AdBindingResult()
}

/** Stand-in control (not an SDK member): which formats fill on their next load. */
object AdFill {
    enum class Format { INTERSTITIAL, APP_OPEN, REWARDED, NATIVE }

    const val CODE_NO_FILL = 4
    private val pending = mutableSetOf<Format>()
    private val main = Handler(Looper.getMainLooper())

    /** A test's own call: the next load of [format] fills. */
    fun fillNext(format: Format) = synchronized(pending) { pending.add(format) }

    fun reset() = synchronized(pending) { pending.clear() }

    internal fun post(action: () -> Unit) { main.post(action) }

    /** Answers a load on the main thread: [onFill] once if a fill was set, else a no-fill error. */
    internal fun load(format: Format, onFill: () -> Unit, onFail: (AdRequestError) -> Unit) = post {
        if (synchronized(pending) { pending.remove(format) }) onFill()
        else onFail(AdRequestError(CODE_NO_FILL, "No fill"))
    }
}
