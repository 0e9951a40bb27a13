// Stand-in for the AppsFlyer SDK (com.appsflyer:af-android-sdk), members the app calls only, in the
// packages the app imports them from. It sends nothing: it keeps every event and ad revenue it is
// given, in order, in `events`. The session is ready once init has been called.
package com.appsflyer

import android.content.Context
import com.appsflyer.share.AFAdRevenueData
import com.appsflyer.attribution.AppsFlyerRequestListener
import java.util.concurrent.CopyOnWriteArrayList

class AppsFlyerLib private constructor() {
    companion object {
        private val shared by lazy { AppsFlyerLib() }

        fun getInstance(): AppsFlyerLib = shared
    }

    /** Name and values of each event logged, ad revenue under "af_ad_revenue". */
    val events = CopyOnWriteArrayList<Pair<String, Map<String, Any?>>>()
    private var devKey: String? = null
    private val sessionReadyListeners = CopyOnWriteArrayList<() -> Unit>()

    /**
     * init ignores conversionListener and context, so no conversion data ever arrives here, unlike
     * the AppsFlyer SDK, which reports attribution results to that listener.
     */
    fun init(devKey: String, conversionListener: Any?, context: Context): AppsFlyerLib {
        this.devKey = devKey
        sessionReadyListeners.forEach { it() }
        sessionReadyListeners.clear()
        return this
    }

    /** Called once the SDK is initialised: at once if init already ran. */
    fun registerSessionReadyListener(listener: () -> Unit) {
        if (devKey != null) listener() else sessionReadyListeners.add(listener)
    }

    fun start(listener: AppsFlyerRequestListener) {
        if (devKey == null) listener.onError(41, "init was not called") else listener.onSuccess()
    }

    fun logEvent(context: Context, eventName: String, eventValues: Map<String, Any?>) {
        events.add(eventName to eventValues.toMap())
    }

    fun logAdRevenue(adRevenueData: AFAdRevenueData, additionalParameters: Map<String, Any?>) {
        events.add("af_ad_revenue" to mapOf(
            "monetization_network" to adRevenueData.monetizationNetwork,
            "mediation_network" to adRevenueData.mediationNetwork.name,
            "currency" to adRevenueData.currencyIso4217Code,
            "revenue" to adRevenueData.revenue
        ) + additionalParameters)
    }
}
