/*
 * Sends app analytics events and ad revenue to the AppsFlyer SDK, and only does so from the main
 * process. initialize starts the SDK and registers a session-ready listener. Until that listener
 * runs, every event passed through logEvent is queued in pendingEvents under eventLock. The
 * listener then marks sdkStarted, starts the SDK and replays the queue in order. The public track
 * methods build parameter maps, and logEvent drops empty-string values before queuing or
 * dispatching. Every public method does nothing until initialize has succeeded.
 */
package com.elrinix.linkapi.api.analytics

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.os.Build
import com.appsflyer.AppsFlyerLib
import com.appsflyer.share.AFAdRevenueData
import com.appsflyer.share.MediationNetwork
import com.appsflyer.attribution.AppsFlyerRequestListener
import java.math.BigDecimal
import java.time.LocalDate
import java.util.Currency
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.JvmStatic

object GoxApiAFManager {

    private const val DEV_KEY = "YOUR_APPSFLYER_DEV_KEY"
    private const val FALLBACK_NETWORK = "Yandex"
    private const val PREFS_NAME = "gox_af_events"
    private const val KEY_FIRST_OPEN_SENT = "first_open_sent"
    private const val KEY_FIRST_OPEN_DAY = "first_open_epoch_day"
    private const val KEY_LAST_RETENTION_DAY = "last_retention_epoch_day"

    private const val EVENT_APP_OPEN = "app_open"
    private const val EVENT_FIRST_OPEN = "first_open"
    private const val EVENT_RETENTION = "retention"
    private const val EVENT_AD_VALUE = "ad_value"
    private const val EVENT_AD_IMPRESSION = "ad_impression"
    private const val EVENT_AD_CLICK = "ad_click"
    private const val EVENT_AD_REWARD = "ad_reward"
    private const val EVENT_VPN_CONNECT_START = "vpn_connect_start"
    private const val EVENT_VPN_CONNECT_RESULT = "vpn_connect_result"
    private const val EVENT_LANGUAGE_SELECT = "language_select"
    private const val EVENT_ELEMENT_CLICK = "element_click"

    /**
     * Set once by initialize; dispatch silently skips events while it is null.
     */
    private var appContext: Context? = null
    /**
     * Set to true before the SDK init call and reset to false if init throws, so a later
     * initialize call can try again.
     */
    private val initialized = AtomicBoolean(false)
    /**
     * Becomes true only inside the session-ready listener, under eventLock, and decides whether
     * logEvent queues an event or dispatches it at once.
     */
    private val sdkStarted = AtomicBoolean(false)
    private val eventLock = Any()
    /**
     * Holds events logged before the session is ready; it has no size limit and is drained only by
     * the listener.
     */
    private val pendingEvents = ArrayDeque<Pair<String, Map<String, Any?>>>()

    @JvmStatic
    fun initialize(application: Application) {
        // Secondary processes return before the flag is touched, so they never initialize and all
        // their track calls do nothing.
        if (!isMainProcess(application)) return
        if (!initialized.compareAndSet(false, true)) return
        appContext = application.applicationContext
        try {
            AppsFlyerLib.getInstance().init(DEV_KEY, null, application.applicationContext)
            AppsFlyerLib.getInstance().registerSessionReadyListener {
                // Setting sdkStarted and taking the snapshot under one lock means no event can be
                // queued after the snapshot and then left unsent; events logged after this point
                // go straight to dispatch.
                val queued = synchronized(eventLock) {
                    sdkStarted.set(true)
                    val snapshot = pendingEvents.toList()
                    pendingEvents.clear()
                    snapshot
                }
                // Queued events are replayed after start is called, and both request callbacks
                // ignore the outcome.
                AppsFlyerLib.getInstance().start(object : AppsFlyerRequestListener {
                    override fun onSuccess() = Unit
                    override fun onError(errorCode: Int, errorDesc: String) = Unit
                })
                queued.forEach { (name, params) -> dispatch(name, params) }
            }
        } catch (_: Throwable) {
            initialized.set(false)
        }
    }

    @JvmStatic
    fun logAdRevenue(
        revenue: BigDecimal,
        currency: String?,
        adUnitId: String?,
        adType: String?,
        placement: String?,
        monetizationNetwork: String?
    ): Boolean {
        if (!initialized.get()) return false
        // Negative revenue is rejected, while zero passes.
        if (revenue.signum() < 0) return false
        // The currency must be a valid ISO 4217 code, for example " usd " becomes "USD"; anything
        // else makes the call return false.
        val safeCurrency = normalizeCurrency(currency) ?: return false
        val safeRevenue = revenue.toDouble()
        // A BigDecimal too large for a double converts to infinity and is rejected here.
        if (!safeRevenue.isFinite()) return false
        try {
            // A null or blank network name falls back to FALLBACK_NETWORK.
            val network = monetizationNetwork?.trim()?.takeIf { it.isNotEmpty() } ?: FALLBACK_NETWORK
            val params = mutableMapOf<String, Any?>()
            // Only trimmed, non-empty ad fields are attached to the revenue call.
            adUnitId?.trim()?.takeIf { it.isNotEmpty() }?.let { params["ad_unit"] = it }
            adType?.trim()?.takeIf { it.isNotEmpty() }?.let { params["ad_type"] = it }
            placement?.trim()?.takeIf { it.isNotEmpty() }?.let { params["placement"] = it }
            AppsFlyerLib.getInstance().logAdRevenue(
                AFAdRevenueData(
                    network,
                    MediationNetwork.YANDEX,
                    safeCurrency,
                    safeRevenue
                ),
                params
            )
            // The same revenue is also sent as a custom event; here the ad fields are not trimmed,
            // and empty ones are dropped later by logEvent.
            logEvent(
                EVENT_AD_VALUE,
                mapOf(
                    "value" to safeRevenue,
                    "currency" to safeCurrency,
                    "ad_type" to (adType.orEmpty()),
                    "ad_unit" to (adUnitId.orEmpty()),
                    "placement" to (placement.orEmpty()),
                    "network" to network
                )
            )
            // True means the SDK calls were made, not that delivery succeeded; the ad_value event
            // may still be waiting in the queue.
            return true
        } catch (_: Throwable) {
            return false
        }
    }

    @JvmStatic
    fun trackAppSession(context: Context) {
        if (!initialized.get()) return
        try {
            val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            // The flag is written before the event is logged, so first_open is sent at most once
            // per preferences store, even if a later step throws.
            if (!prefs.getBoolean(KEY_FIRST_OPEN_SENT, false)) {
                prefs.edit().putBoolean(KEY_FIRST_OPEN_SENT, true).apply()
                logEvent(EVENT_FIRST_OPEN)
            }

            // Days are counted in the device's default time zone.
            val today = LocalDate.now().toEpochDay()
            // The first call stores today as the install day, and later calls reuse the stored
            // value.
            val installDay = prefs.getLong(KEY_FIRST_OPEN_DAY, -1L).let { saved ->
                if (saved >= 0L) saved else today
            }
            if (prefs.getLong(KEY_FIRST_OPEN_DAY, -1L) < 0L) {
                prefs.edit().putLong(KEY_FIRST_OPEN_DAY, installDay).apply()
            }

            val lastRetentionDay = prefs.getLong(KEY_LAST_RETENTION_DAY, -1L)
            // Retention fires at most once per calendar day, and fires again whenever the date
            // differs from the last stored one.
            if (lastRetentionDay != today) {
                prefs.edit().putLong(KEY_LAST_RETENTION_DAY, today).apply()
                // For example, install day 19000 and today 19007 give 7, which also emits
                // retention_7; a clock set before the install day gives 0.
                val retentionDay = (today - installDay).coerceAtLeast(0L)
                logEvent(
                    EVENT_RETENTION,
                    mapOf("retention_day" to retentionDay)
                )
                retentionMilestone(retentionDay)?.let { milestoneEvent ->
                    logEvent(milestoneEvent, mapOf("retention_day" to retentionDay))
                }
            }

            // app_open is logged on every call, after any first-open and retention events, so the
            // queue keeps that order.
            logEvent(EVENT_APP_OPEN)
        } catch (_: Throwable) {
            return
        }
    }

    @JvmStatic
    fun trackAdImpression(adType: String?, adUnitId: String?) {
        // A null type or unit becomes an empty string, which logEvent then drops from the params.
        logEvent(
            EVENT_AD_IMPRESSION,
            mapOf(
                "ad_type" to (adType.orEmpty()),
                "ad_unit" to (adUnitId.orEmpty())
            )
        )
    }

    @JvmStatic
    @JvmOverloads
    fun trackElementClick(
        pageName: String?,
        elementName: String?,
        extras: Map<String, Any?>? = null
    ) {
        // A null or blank element name means the click is not recorded.
        val element = elementName?.trim().orEmpty()
        if (element.isEmpty()) return
        val params = linkedMapOf<String, Any?>()
        pageName?.trim()?.takeIf { it.isNotEmpty() }?.let { params["page_source"] = it }
        params["user_click"] = element
        // Extras are added after the fixed keys, so an extra named page_source or user_click
        // overwrites them; blank string extras are skipped, and other values, including null, are
        // kept.
        extras?.forEach { (key, value) ->
            if (value is String) {
                if (value.isNotBlank()) params[key] = value
            } else {
                params[key] = value
            }
        }
        logEvent(EVENT_ELEMENT_CLICK, params)
    }

    @JvmStatic
    fun trackLanguageSelect(language: String?) {
        val normalized = language?.trim().orEmpty()
        if (normalized.isEmpty()) return
        logEvent(EVENT_LANGUAGE_SELECT, mapOf("language" to normalized))
    }

    @JvmStatic
    fun trackAdClick(adType: String?, adUnitId: String?) {
        logEvent(
            EVENT_AD_CLICK,
            mapOf(
                "ad_type" to (adType.orEmpty()),
                "ad_unit" to (adUnitId.orEmpty())
            )
        )
    }

    @JvmStatic
    fun trackAdReward(adType: String?, adUnitId: String?) {
        logEvent(
            EVENT_AD_REWARD,
            mapOf(
                "ad_type" to (adType.orEmpty()),
                "ad_unit" to (adUnitId.orEmpty())
            )
        )
    }

    @JvmStatic
    fun trackVpnConnectStart(nodeRegion: String?) {
        logEvent(
            EVENT_VPN_CONNECT_START,
            mapOf("node_region" to (nodeRegion.orEmpty()))
        )
    }

    @JvmStatic
    fun trackVpnConnectResult(
        success: Boolean,
        status: String,
        durationMs: Long,
        errorCode: String?,
        nodeRegion: String?,
        serverId: String?
    ) {
        // Success is sent as the string 1 or 0, and a negative duration is clamped to 0.
        logEvent(
            EVENT_VPN_CONNECT_RESULT,
            mapOf(
                "success" to if (success) "1" else "0",
                "result" to status,
                "duration_ms" to durationMs.coerceAtLeast(0L),
                "error_code" to (errorCode.orEmpty()),
                "node_region" to (nodeRegion.orEmpty()),
                "server_id" to (serverId.orEmpty())
            )
        )
    }

    /**
     * Maps a day count to a milestone event name for days 1, 3, 7, 14 and 30; any other day yields
     * null and no extra event.
     */
    private fun retentionMilestone(retentionDay: Long): String? {
        return when (retentionDay) {
            1L -> "retention_1"
            3L -> "retention_3"
            7L -> "retention_7"
            14L -> "retention_14"
            30L -> "retention_30"
            else -> null
        }
    }

    /**
     * Only empty strings are removed; null values and whitespace-only strings pass through
     * unchanged.
     */
    private fun logEvent(name: String, params: Map<String, Any?> = emptyMap()) {
        if (!initialized.get()) return
        val clean = linkedMapOf<String, Any?>()
        params.forEach { (key, value) ->
            if (value !is String || value.isNotEmpty()) clean[key] = value
        }
        // Events are held back until the SDK session is ready, then flushed in order.
        val shouldQueue = synchronized(eventLock) {
            if (!sdkStarted.get()) {
                pendingEvents.add(name to clean)
                true
            } else {
                false
            }
        }
        // Dispatch runs outside the lock, after the queue decision has been made.
        if (!shouldQueue) {
            dispatch(name, clean)
        }
    }

    private fun dispatch(name: String, params: Map<String, Any?>) {
        // Exceptions from the SDK are swallowed, so a failed event is lost without a retry.
        val context = appContext ?: return
        try {
            AppsFlyerLib.getInstance().logEvent(context, name, params)
        } catch (_: Throwable) {
        }
    }

    private fun normalizeCurrency(value: String?): String? {
        val raw = value?.trim()?.uppercase(Locale.ROOT) ?: return null
        // The length check rejects anything that is not exactly three characters before the
        // Currency lookup, and that lookup's exception for unknown codes becomes null.
        if (raw.length != 3) return null
        return try {
            Currency.getInstance(raw).currencyCode
        } catch (_: Throwable) {
            null
        }
    }

    private fun isMainProcess(context: Context): Boolean {
        // API 28 and later ask Application for the process name; older versions search the running
        // processes for this pid.
        val processName = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            Application.getProcessName()
        } else {
            val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
            activityManager?.runningAppProcesses
                ?.firstOrNull { it.pid == android.os.Process.myPid() }
                ?.processName
        }
        // An unknown or blank process name is treated as the main process.
        return processName.isNullOrBlank() || processName == context.packageName
    }
}
