/*
 * A singleton logger that sends page, element-click, VPN and ad events to analytics as
 * AnalyticsEvent objects. Every event method catches any Throwable, prints it and returns null.
 * VPN state lives in one shared record in the companion object, which is created once and then
 * changed in place. Ad data is kept in one pending record per AdLogType, guarded by adLogLock.
 * updateAdLog fills that record, and emitAdLog removes it, fills blank fields and hands it to
 * whichever reporter is currently registered.
 */
package com.elrinix.linkapi.api.analytics

import com.google.firebase.Firebase
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.analytics
import com.elrinix.linkapi.api.data.SceneType
import java.util.EnumMap

class GoxApiAnalyticsLogger private constructor(){

    /**
     * Stays null until provideAnalytics is first called, which then caches the instance.
     */
    private var analytics: FirebaseAnalytics? = null

    companion object{
        /**
         * Renames the delegate's generated getter so that, on the JVM, it does not clash with the
         * explicit getInstance().
         */
        @get:JvmName("lazyInstance")
        private val instance by lazy {
            GoxApiAnalyticsLogger()
        }
        @JvmField
        var vpnLogData: VpnLogData? = null
        @JvmStatic
        fun getInstance():GoxApiAnalyticsLogger{
            return instance
        }
    }

    fun provideAnalytics(): FirebaseAnalytics {
        return analytics ?: Firebase.analytics.also {
            analytics = it
        }
    }

    /**
     * Empty until bindUserId is called.
     */
    private var userId: String = ""

    internal fun provideUserId(): String {
        return userId
    }

    fun initVpnLogData(type: VpnType, vpnNodeIp: String, vpnNodeAddress: String, vpnSource: VpnSource): VpnLogData{
        return VpnLogData(
            vpnType = type.code,
            vpnNodeIp = vpnNodeIp,
            vpnNodeAddress = vpnNodeAddress,
            vpnSource = vpnSource.code)
    }

    fun bindUserId(id:String){
        userId =id
    }

    /**
     * A null elementName logs a page show. Any other value first forwards the click to
     * GoxApiAFManager and then logs an element click. A throw from either step, or from sendEvent,
     * makes the method return null.
     */
    fun logPageEvent(
        pageName: String,
        elementName: String? = null,
        extras: Map<String, Any?>? = null
    ): AnalyticsEvent? {
        try {
            val event: AnalyticsEvent = if (elementName == null) {
                EventPageShow(pageName)
            } else {
                GoxApiAFManager.trackElementClick(pageName, elementName, extras)
                EventElementClick(pageName,elementName)
            }
            event.sendEvent()
            return event
        }catch (e: Throwable){
            e.printStackTrace()
            return null
        }
    }

    fun logVpnEvent(vpnLogData: VpnLogData) : AnalyticsEvent? {
        try {
            return EventVpnConnection(vpnLogData).also { it.sendEvent() }
        } catch (e: Throwable){
            e.printStackTrace()
            return null
        }
    }

    fun logAdEvent(adLogData: AdLogData) : AnalyticsEvent? {
        try {
            return EventAdInformation(adLogData).also { it.sendEvent() }
        }catch (e: Throwable){
            e.printStackTrace()
            return null
        }
    }

    /**
     * The record is built only once, so the node name of a later call is ignored. Every call
     * updates vpnType. CONNECT also restarts the timing: it sets the start time to now, clears the
     * error and the connected time, and sets the status to 0.
     */
    fun initEventVpnType(vpnType: VpnType, vpnSource: VpnSource, name: String){
        try {
            if (vpnLogData == null) vpnLogData =
                initVpnLogData(vpnType, "gate-us.nodehost.example", name, vpnSource)
            vpnLogData?.apply {
                this.vpnType = vpnType.code
                if (vpnType == VpnType.CONNECT){
                    this.vpnStartTime = System.currentTimeMillis()
                    this.vpnErrorMsg = null
                    this.vpnConnectedTime = null
                    this.vpnStatus = 0
                }
            }
        } catch (e: Throwable){
            e.printStackTrace()
        }
    }

    private val adLogLock = Any()
    /**
     * Holds at most one pending record per ad type. Entries leave only through consumeAdLog.
     */
    private val adLogCache = EnumMap<AdLogType, AdLogData>(AdLogType::class.java)

    /**
     * The first update for a type creates an empty record. If apply throws, the exception is
     * swallowed and any fields it had already set stay in the cache.
     */
    internal fun updateAdLog(sceneType: AdLogType, apply: (AdLogData) -> Unit) {
        runCatching {
            synchronized(adLogLock) {
                val data = adLogCache[sceneType] ?: AdLogData().also { adLogCache[sceneType] = it }
                apply(data)
            }
        }
    }

    // Removes the cached entry and returns a copy of it.
    fun consumeAdLog(sceneType: AdLogType): AdLogData? {
        // Returns null both when no entry exists and when an exception occurs.
        return runCatching {
            synchronized(adLogLock) {
                adLogCache.remove(sceneType)?.let { data ->
                    AdLogData().apply {
                        adSource = data.adSource
                        adLoadingStatus = data.adLoadingStatus
                        adLoadingTime = data.adLoadingTime
                        adLoadingErrorCode = data.adLoadingErrorCode
                        adLoadingErrorMsg = data.adLoadingErrorMsg
                        adNodeConnection = data.adNodeConnection
                        adNodeDistrict = data.adNodeDistrict
                        adLoadingIp = data.adLoadingIp
                        adType = data.adType
                        adId = data.adId
                        adShowStatus = data.adShowStatus
                        adShowSource = data.adShowSource
                    }
                }
            }
        }.getOrNull()
    }

    @Volatile
    private var adLogReporter: ((AdLogData) -> Unit)? = null
    @Volatile
    private var adLogReporterOwner: Any? = null

    /**
     * The last caller wins, and the previous owner is replaced without notice.
     */
    fun setAdLogReporter(owner: Any, reporter: ((AdLogData) -> Unit)?) {
        synchronized(adLogLock) {
            adLogReporterOwner = owner
            adLogReporter = reporter
        }
    }

    /**
     * The owner is compared by identity, so a stale owner's clear after another owner has
     * registered does nothing.
     */
    fun clearAdLogReporter(owner: Any) {
        synchronized(adLogLock) {
            if (adLogReporterOwner === owner) {
                adLogReporterOwner = null
                adLogReporter = null
            }
        }
    }

    /**
     * Supplied values fill only blank fields, and cached values take precedence. For example, a
     * cached adShowStatus of "" with showStatus "shown" becomes "shown", while a cached "failed"
     * stays "failed".
     */
    fun consumeAdLog(
        sceneType: AdLogType,
        showStatus: String? = null,
        showSource: String? = null,
        triggerSource: String? = null
    ): AdLogData? {
        return consumeAdLog(sceneType)?.apply {
            if (adShowSource.isNullOrBlank() && !showSource.isNullOrBlank()){
                adShowSource = showSource
            }
            if (adShowStatus.isNullOrBlank() && !showStatus.isNullOrBlank()){
                adShowStatus = showStatus
            }
            if ((adSource.isNullOrBlank() && !triggerSource.isNullOrBlank())){
                adSource = triggerSource
            }
        }
    }

    internal fun emitAdLog(
        sceneType: AdLogType,
        showStatus: String,
        showSource: String,
        triggerSource: String?
    ) {
        consumeAdLog(sceneType, showStatus, showSource, triggerSource)?.let { data ->
            val reporter = synchronized(adLogLock) { adLogReporter }
            reporter?.invoke(data)
        }
    }

    internal fun mapAdLogType(type: SceneType): AdLogType {
        // This when is an expression, so it must cover every SceneType value.
        return when (type) {
            SceneType.OPEN -> AdLogType.OPEN
            SceneType.INTERS -> AdLogType.INTERS
            SceneType.NATIVE -> AdLogType.NATIVE
            SceneType.REWARD -> AdLogType.REWARD
        }
    }
}
