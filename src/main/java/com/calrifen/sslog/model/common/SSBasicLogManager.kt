/*
 * Builds and emits the app's basic analytics events through AdFlowTelemetry.emitEvent. These cover
 * lifecycle (first open, once-per-launch params, foreground, background, startup), screen views
 * and exits, clicks, purchases and several result events. Most public track methods map their
 * arguments onto the KEY_ constants and check free strings against enum value lists, so
 * unrecognized input collapses to a fallback. Foreground/background timestamps and a session
 * counter link trackAppForeground, trackAppBackground and trackSessionHeartbeat, while the
 * active-screen fields, guarded by stateLock, let trackScreenView close the previous screen and
 * trackScreenExit close only the active one. Install facts, an open counter and a 30-minute IP
 * cache keyed by network type live in one SharedPreferences file.
 */
package com.calrifen.sslog.model.common

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.telephony.TelephonyManager
import androidx.core.content.edit
import com.calrifen.sslog.AdFlowTelemetry
import com.calrifen.sslog.SSLogApi
import com.calrifen.sslog.SSLogIpInfo
import com.calrifen.sslog.SSLogIpManager
import com.calrifen.sslog.SSLogRuntime
import com.calrifen.sslog.model.ad.BlockedReason
import com.calrifen.sslog.model.vpn.VPNCoreAction
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.atomic.AtomicLong

class SSBasicLogManager internal constructor() {
    companion object {
        /**
         * Event names passed as eventName to AdFlowTelemetry.emitEvent; trackPopEvent builds its
         * names at runtime instead of using a constant here.
         */
        const val EVENT_APP_FIRST_OPEN = "jk_app_first_open"
        const val EVENT_APP_ONCE_PARAMS = "jk_app_once_params"
        const val EVENT_APP_FOREGROUND = "jk_app_foreground"
        const val EVENT_APP_BACKGROUND = "jk_app_background"
        const val EVENT_APP_START_COMPLETE = "jk_app_start_complete"
        const val EVENT_SCREEN_VIEW = "jk_screen_view"
        const val EVENT_SCREEN_EXIT = "jk_screen_exit"
        const val EVENT_ELEMENT_CLICK = "jk_element_click"
        const val EVENT_BUSINESS_TASK_COMPLETED = "jk_business_task_completed"
        const val EVENT_PURCHASE_RESULT = "jk_purchase_result"
        const val EVENT_SUBSCRIPTION_STATUS_CHANGED = "jk_subscription_status_changed"
        const val EVENT_CORE_ACTION = "jk_core_action"
        const val EVENT_NETWORK_ENVIRONMENT_CHANGED = "jk_network_environment_changed"
        const val EVENT_SESSION_HEARTBEAT = "jk_session_heartbeat"
        const val EVENT_REMOTE_CONFIG_RESULT = "jk_remote_config_result"
        const val EVENT_EXPERIMENT_EXPOSURE = "jk_experiment_exposure"
        const val EVENT_ATTRIBUTION_RESULT = "jk_attribution_result"
        const val EVENT_API_REQUEST_RESULT = "jk_api_request_result"
        const val EVENT_CONTEXT_PROVIDER_UNAVAILABLE = "jk_context_provider_unavailable"

        /**
         * Parameter keys shared by every event map below; the same key, such as KEY_DURATION_MS or
         * KEY_ERROR_CODE, is reused across several events.
         */
        const val KEY_SCHEMA_VERSION = "schema_version"
        const val KEY_FIRST_SCREEN = "first_screen"
        const val KEY_OPEN_TIMES = "open_times"
        const val KEY_IP_BEFORE_CONNECT = "ip_before_connect"
        const val KEY_IP_BEFORE_STATUS = "ip_before_status"
        const val KEY_COUNTRY_CODE = "country_code"
        const val KEY_CITY = "city"
        const val KEY_DEVICE_MODEL = "device_model"
        const val KEY_OS_NAME = "os_name"
        const val KEY_OS_VERSION = "os_version"
        const val KEY_APP_VERSION = "app_version"
        const val KEY_LOCALE_COUNTRY = "locale_country"
        const val KEY_TIMEZONE = "timezone"
        const val KEY_CURRENCY = "currency"
        const val KEY_CAMPAIGN_ID = "campaign_id"
        const val KEY_ADGROUP_ID = "adgroup_id"
        const val KEY_CREATIVE_ID = "creative_id"
        const val KEY_APP_STATE = "app_state"
        const val KEY_SCREEN_NAME = "screen_name"
        const val KEY_SCREEN_VIEW_ID = "screen_view_id"
        const val KEY_NEXT_SCREEN = "next_screen"
        const val KEY_PREVIOUS_SCREEN = "previous_screen"
        const val KEY_SCREEN_DURATION_MS = "screen_duration_ms"
        const val KEY_MY_USER_ID = "my_user_id"
        const val KEY_CURRENT_SCREEN = "current_screen"
        const val KEY_TAB_NAME = "tab_name"
        const val KEY_SESSION_DURATION_MS = "session_duration_ms"
        const val KEY_FOREGROUND_DURATION_MS = "foreground_duration_ms"
        const val KEY_LOGGED_AT_MS = "logged_at_ms"
        const val KEY_START_TYPE = "start_type"
        const val KEY_STARTUP_DURATION_MS = "startup_duration_ms"
        const val KEY_INIT_RESULT = "init_result"
        const val KEY_FAILED_MODULE = "failed_module"
        const val KEY_FOREGROUND_REASON = "foreground_reason"
        const val KEY_LAUNCH_TYPE = "launch_type"
        const val KEY_PREVIOUS_BACKGROUND_MS = "previous_background_ms"
        const val KEY_SESSION_INDEX = "session_index"
        const val KEY_QUEUE_SIZE = "queue_size"
        const val KEY_BACKGROUND_REASON = "background_reason"
        const val KEY_SESSION_ID = "session_id"
        const val KEY_UI_STYLE = "ui_style"
        const val KEY_SCREEN_INDEX = "screen_index"
        const val KEY_PAGE_STATE = "page_state"
        const val KEY_CONTENT_MONTH = "content_month"
        const val KEY_NEW_STATUS = "new_status"
        const val KEY_OLD_STATUS = "old_status"
        const val KEY_EXIT_ACTION = "exit_action"
        const val KEY_SUCCESS = "success"
        const val KEY_PENDING_AD_COUNT = "pending_ad_count"
        const val KEY_PAGE_INDEX = "page_index"
        const val KEY_CHANGE_REASON = "change_reason"
        const val KEY_ACTION_RESULT = "action_result"
        const val KEY_ERROR_CODE = "error_code"
        const val KEY_VPN_ACTIVE = "vpn_active"
        const val KEY_VPN_STATE = "vpn_state"
        const val KEY_NETWORK_TYPE = "network_type"
        const val KEY_CONNECTION_TYPE = "connection_type"
        const val KEY_VPN_SESSION_ID = "vpn_session_id"
        const val KEY_CONNECTION_ID = "connection_id"
        const val KEY_CONFIG_VERSION = "config_version"
        const val KEY_INSTALL_TIME = "install_time"
        const val KEY_IS_REINSTALL = "is_reinstall"
        const val KEY_INSTALL_SOURCE = "install_source"
        const val KEY_REMOTE_CONFIG_APPLIED = "remote_config_applied"
        const val KEY_CONFIG_SOURCE = "config_source"
        const val KEY_FETCH_RESULT = "fetch_result"
        const val KEY_APPLY_RESULT = "apply_result"
        const val KEY_DURATION_MS = "duration_ms"
        const val KEY_EXPERIMENT_ID = "experiment_id"
        const val KEY_EXPERIMENT_VERSION = "experiment_version"
        const val KEY_VARIANT_ID = "variant_id"
        const val KEY_EXPOSURE_SOURCE = "exposure_source"
        const val KEY_PROVIDER_NAME = "provider_name"
        const val KEY_FIELD_NAME = "field_name"
        const val KEY_AVAILABILITY_REASON = "availability_reason"
        const val KEY_ATTRIBUTION_STATUS = "attribution_status"
        const val KEY_ATTRIBUTION_PROVIDER = "attribution_provider"
        const val KEY_ATTRIBUTION_ID = "attribution_id"
        const val KEY_ATTRIBUTION_RESULT = "attribution_result"
        const val KEY_ATTRIBUTION_DATA = "attribution_data"
        const val KEY_MEDIA_SOURCE = "media_source"
        const val KEY_MEDIA_MEDIUM = "media_medium"
        const val KEY_INSTALLER_PACKAGE = "installer_package"
        const val KEY_IS_ORGANIC = "is_organic"
        const val KEY_API_NAME = "api_name"
        const val KEY_HTTP_CODE = "http_code"
        const val KEY_ERROR_STAGE = "error_stage"
        const val KEY_REQUEST_TRACE_ID = "request_trace_id"
        const val KEY_RETRY_INDEX = "retry_index"
        const val KEY_EVENT_NAME = "event_name"
        const val KEY_EVENT_ID = "event_id"
        const val KEY_CLIENT_SEQUENCE = "client_sequence"
        const val KEY_IP_COUNTRY_CODE = "ip_country_code"
        const val KEY_VPN_EXIT_COUNTRY = "vpn_exit_country"

        const val KEY_TASK_TYPE = "task_type"
        const val KEY_RESULT_STATUS = "result_status"
        const val KEY_ORDER_ID = "order_id"
        const val KEY_PRODUCT_ID = "product_id"
        const val KEY_PAYMENT_CHANNEL = "payment_channel"
        const val KEY_PAYMENT_PLATFORM = "payment_platform"
        const val KEY_PURCHASE_COUNTRY = "purchase_country"
        const val KEY_AMOUNT = "amount"
        const val KEY_SCENE = "scene"
        const val KEY_IS_SUBSCRIBER = "is_subscriber"
        const val KEY_CONSENT_STATUS = "consent_status"
        const val KEY_PERSONALIZED_ALLOWED = "personalized_allowed"
        const val KEY_APP_BUILD = "app_build"
        const val KEY_LOCALE_LANGUAGE = "locale_language"
        const val KEY_CONTENT_TYPE = "content_type"
        const val KEY_ELEMENT_NAME = "element_name"
        const val KEY_ACTION_NAME = "action_name"
        const val KEY_ITEM_COUNT = "item_count"

        /**
         * SharedPreferences file name plus the keys stored inside it: the first-open flag, the
         * persisted open counter and the IP cache entries written by saveIpBeforeConnectCache.
         */
        private const val PREF_APP_ONCE_PARAMS = "ss_app_once_params"
        private const val PREF_FIRST_OPEN_SENT = "first_open_sent"
        private const val PREF_OPEN_TIMES = "open_times"
        private const val PREF_IP_BEFORE_CONNECT = "ip_before_connect"
        private const val PREF_IP_BEFORE_COUNTRY = "ip_before_country"
        private const val PREF_IP_BEFORE_CITY = "ip_before_city"
        private const val PREF_IP_BEFORE_NETWORK_TYPE = "ip_before_network_type"
        private const val PREF_IP_BEFORE_TIMEZONE = "ip_before_timezone"
        private const val PREF_IP_BEFORE_TS = "ip_before_ts"

        /**
         * Cached IP lifetime: 30 * 60 * 1000 = 1,800,000 ms, checked against PREF_IP_BEFORE_TS in
         * validCachedIpBeforeConnect.
         */
        private const val IP_BEFORE_CACHE_TTL_MS = 30L * 60L * 1000L
        /**
         * Sent when no IP is known yet; validCachedIpBeforeConnect also rejects a cached entry
         * equal to this value.
         */
        private const val DEFAULT_IP_BEFORE_CONNECT = "0.0.0.0"
    }

    /**
     * Guards the active-screen fields as a group and the one-time load of appOpenTimes, so a
     * screen switch or the counter load is never half-applied when two threads race.
     */
    private val stateLock = Any()
    /**
     * Open count for this process; 0 means not yet loaded from preferences, and any value above 0
     * is returned as is by resolveOpenTimes.
     */
    private val appOpenTimes = AtomicLong(0L)
    /**
     * Counts trackAppForeground calls in this process; the value 1 marks the cold start.
     */
    private val foregroundSessionIndex = AtomicLong(0L)
    /**
     * Increases by one for every screen view accepted by beginScreenViewState; duplicate views of
     * the active screen do not consume an index.
     */
    private val screenIndex = AtomicLong(0L)
    /**
     * Set on each foreground and at construction, so a background or heartbeat before any
     * foreground is measured from when this manager was created.
     */
    @Volatile
    private var foregroundStartedAtMs: Long = System.currentTimeMillis()
    /**
     * 0 while in foreground; trackAppForeground resets it so the next foreground reports a
     * background gap only after a real background.
     */
    @Volatile
    private var backgroundStartedAtMs: Long = 0L
    /**
     * Blank when no screen is open; written only under stateLock.
     */
    @Volatile
    private var activeScreenName: String = ""
    @Volatile
    private var activeScreenViewId: String = ""
    @Volatile
    private var activeScreenStartedAtMs: Long = 0L
    /**
     * Keeps the last viewed screen after an explicit exit clears activeScreenName, so the next
     * view can still name it as the previous screen.
     */
    @Volatile
    private var lastScreenName: String = ""

    fun trackPopEvent(
        event: String,
        params: Map<String, Any?> = emptyMap(),
    ) {
        // Prefixes the caller's name, e.g. "close" becomes "jk_pop_close"; params are forwarded
        // unchanged.
        val eventName = "jk_pop_$event"
        AdFlowTelemetry.emitEvent(eventName, params)
    }

    fun trackAppFirstOpen(context: Context) {
        val appContext = context.applicationContext
        SSLogRuntime.applicationContext = appContext
        // Same preferences file as the open counter and IP cache, private to the app.
        val prefs = appContext.getSharedPreferences(PREF_APP_ONCE_PARAMS, Context.MODE_PRIVATE)
        // Reports at most once per install: once the flag is stored, later calls return here.
        if (prefs.getBoolean(PREF_FIRST_OPEN_SENT, false)) return
        // The flag is written before emitting, so if the process dies in between the event is lost
        // rather than sent twice.
        prefs.edit { putBoolean(PREF_FIRST_OPEN_SENT, true) }
        // Falls back to the current time when the package manager fails or reports 0, so
        // installTime is never 0.
        val installTime = resolveFirstInstallTime(appContext)
        AdFlowTelemetry.emitEvent(
            eventName = EVENT_APP_FIRST_OPEN,
            params = mapOf(
                KEY_INSTALL_TIME to installTime,
                KEY_IS_REINSTALL to resolveIsReinstall(appContext, installTime),
                KEY_INSTALL_SOURCE to resolveInstallSource(appContext),
            ),
        )
    }

    fun trackAppOnceParams(
        context: Context,
        consentStatus: String? = null,
        personalizedAllowed: Boolean? = null,
        countryCode: String? = null,
        city: String? = null,
        isSubscriber: Boolean? = null,
    ) {
        val appContext = context.applicationContext
        SSLogRuntime.applicationContext = appContext
        // Captured once so the cache lookup and a later cache write both use the network type
        // current at call time.
        val networkType = resolveNetworkType(appContext)
        // Non-null only for a non-placeholder IP saved under this same network type less than 30
        // minutes ago.
        val cachedIpInfo = validCachedIpBeforeConnect(appContext, networkType)
        val ipBeforeConnect = cachedIpInfo?.ip ?: DEFAULT_IP_BEFORE_CONNECT
        emitAppOnceParams(
            context = appContext,
            consentStatus = consentStatus,
            personalizedAllowed = personalizedAllowed,
            countryCode = countryCode,
            city = city,
            isSubscriber = isSubscriber,
            ipBeforeConnect = ipBeforeConnect,
            ipBeforeStatus = if (cachedIpInfo == null) IpBeforeStatus.UNKNOWN.value else IpBeforeStatus.SUCCESS.value,
            ipInfo = cachedIpInfo,
        )
        // With a valid cache there is no lookup, so the event is emitted once; otherwise it may be
        // emitted a second time from the callback below.
        if (cachedIpInfo != null) return
        // Without a fresh cached IP, look it up and emit the params again once it resolves.
        SSLogIpManager.fetchLocalIpInfo(true) { result ->
            val resolvedIpInfo = result.getOrNull()
            // A failed lookup or a blank IP ends here without a second emission and without
            // touching the cache.
            val realIp = resolvedIpInfo?.ip?.trim().orEmpty()
            if (realIp.isBlank()) return@fetchLocalIpInfo
            if (resolvedIpInfo != null) {
                // Refreshes the cache with a new timestamp so calls within the next 30 minutes on
                // the same network type skip the lookup.
                saveIpBeforeConnectCache(appContext, networkType, resolvedIpInfo)
            }
            emitAppOnceParams(
                context = appContext,
                consentStatus = consentStatus,
                personalizedAllowed = personalizedAllowed,
                countryCode = countryCode,
                city = city,
                isSubscriber = isSubscriber,
                ipBeforeConnect = realIp,
                ipBeforeStatus = IpBeforeStatus.SUCCESS.value,
                ipInfo = resolvedIpInfo,
            )
        }
    }

    fun trackAppForeground(
        foregroundReason: String = "unknown",
        screenName: String? = null,
    ) {
        // One timestamp feeds the gap, the new foreground start and KEY_LOGGED_AT_MS, so they
        // agree exactly.
        val now = System.currentTimeMillis()
        AdFlowTelemetry.beginForegroundSession()
        // Gap since trackAppBackground, e.g. background at 10,000 and foreground at 25,000 gives
        // 15,000; 0 on the first foreground or after two foregrounds in a row.
        val previousBackgroundMs = safeDiff(backgroundStartedAtMs, now)
        // Incremented before use, so the first call in a process sees 1.
        val sessionIndex = foregroundSessionIndex.incrementAndGet()
        // A blank reason or one equal to UNKNOWN's value is replaced by FIRST_OPEN on session 1
        // and RESUME afterwards; any other reason is matched against ForegroundReason entries and
        // becomes UNKNOWN if not listed.
        val normalizedReason = foregroundReason.takeIf { it.isNotBlank() && it != ForegroundReason.UNKNOWN.value }
            ?.let { normalizeForegroundReason(it) }
            ?: if (sessionIndex == 1L) ForegroundReason.FIRST_OPEN.value else ForegroundReason.RESUME.value
        foregroundStartedAtMs = now
        // Cleared so a repeated foreground without a background in between reports a 0 gap instead
        // of an old one.
        backgroundStartedAtMs = 0L
        // A non-blank argument wins, then the environment provider's current screen, and the
        // emitted value becomes "unknown" if both are blank or the provider is absent.
        val currentScreen = screenName
            ?.takeIf { it.isNotBlank() }
            ?: SSLogRuntime.environmentProvider?.currentScreenName().orEmpty()
        AdFlowTelemetry.emitEvent(
            eventName = EVENT_APP_FOREGROUND,
            params = mapOf(
                KEY_FOREGROUND_REASON to normalizedReason,
                KEY_LAUNCH_TYPE to if (sessionIndex == 1L) AppLaunchType.COLD_START.value else AppLaunchType.RESUME.value,
                KEY_PREVIOUS_BACKGROUND_MS to previousBackgroundMs,
                KEY_SESSION_INDEX to sessionIndex,
                KEY_SCREEN_NAME to currentScreen.ifBlank { "unknown" },
                KEY_LOGGED_AT_MS to now,
            ),
        )
        // Each foreground also records an "OPEN" eligibility decision, marked not eligible with
        // VPN_CONNECT_NOT_CLICKED and a new decision id.
        SSLogApi.ad.trackEligibility(
            sceneType = "OPEN",
            eligible = false,
            blockedReason = BlockedReason.VPN_CONNECT_NOT_CLICKED,
            decisionId = SSLogApi.ad.newDecisionId(),
        )
    }

    fun trackAppBackground(
        currentScreen: String? = null,
        backgroundReason: String = "unknown",
    ) {
        val now = System.currentTimeMillis()
        // Stored before emitting so the next trackAppForeground can compute the time spent in
        // background.
        backgroundStartedAtMs = now
        AdFlowTelemetry.emitEvent(
            eventName = EVENT_APP_BACKGROUND,
            params = mapOf(
                KEY_CURRENT_SCREEN to currentScreen.orEmpty(),
                KEY_SESSION_DURATION_MS to safeDiff(foregroundStartedAtMs, now),
                KEY_BACKGROUND_REASON to normalizeBackgroundReason(backgroundReason),
                KEY_PENDING_AD_COUNT to SSLogApi.ad.pendingAdCount(),
                KEY_LOGGED_AT_MS to now,
            ),
        )
        // Runs after the background event is emitted, so that event is still inside the foreground
        // session begun by trackAppForeground.
        AdFlowTelemetry.endForegroundSession()
    }

    fun trackAppStartComplete(
        startType: String,
        startupDurationMs: Long,
        firstScreen: String? = null,
        initResult: String,
        failedModule: String? = null,
    ) {
        // Passes every argument through unchanged; null firstScreen or failedModule stay null in
        // the map.
        AdFlowTelemetry.emitEvent(
            eventName = EVENT_APP_START_COMPLETE,
            params = mapOf(
                KEY_START_TYPE to startType,
                KEY_STARTUP_DURATION_MS to startupDurationMs,
                KEY_FIRST_SCREEN to firstScreen,
                KEY_INIT_RESULT to initResult,
                KEY_FAILED_MODULE to failedModule,
            ),
        )
    }

    fun trackScreenView(
        screenName: String,
        previousScreen: String? = null,
        pageState: String? = null,
        uiStyle: String? = null,
        contentMonth: String? = null,
    ) {
        // Returns null for a blank name or a repeat of the active screen, in which case nothing is
        // emitted.
        val state = beginScreenViewState(screenName, previousScreen) ?: return
        // The automatic exit of the previous screen is emitted first, so its exit event precedes
        // the new view event from this call.
        state.autoExit?.let { emitScreenExit(it) }
        // Emitted outside stateLock, using the snapshot from beginScreenViewState, so telemetry
        // work does not hold the lock.
        AdFlowTelemetry.emitEvent(
            eventName = EVENT_SCREEN_VIEW,
            params = mapOf(
                KEY_SCREEN_NAME to state.screenName,
                KEY_PREVIOUS_SCREEN to state.previousScreen,
                KEY_SCREEN_INDEX to state.screenIndex,
                KEY_SCREEN_VIEW_ID to state.screenViewId,
                KEY_PAGE_STATE to normalizePageState(pageState),
                KEY_UI_STYLE to uiStyle.orEmpty(),
                KEY_CONTENT_MONTH to contentMonth.orEmpty(),
            ),
        )
    }

    fun trackScreenExit(
        screenName: String,
        nextScreen: String? = null,
        exitAction: String = "unknown",
    ) {
        // Emits only when screenName matches the active screen; an exit for any other screen, or a
        // second exit, is ignored.
        endScreenViewState(screenName, nextScreen, exitAction)?.let { state ->
            emitScreenExit(state)
        }
    }

    fun trackElementClick(
        elementName: String,
        actionName: String = "click",
        contentType: String? = null,
        scene: String? = null,
        uiStyle: String? = null,
        pageIndex: Int? = null,
        tabName: String? = null,
        contentMonth: String? = null,
    ) {
        // The action name is trimmed but not checked against a list; only blank becomes "unknown".
        AdFlowTelemetry.emitEvent(
            eventName = EVENT_ELEMENT_CLICK,
            params = mapOf(
                KEY_ELEMENT_NAME to elementName,
                KEY_ACTION_NAME to normalizeActionName(actionName),
                KEY_CONTENT_TYPE to contentType.orEmpty(),
                KEY_SCENE to scene.orEmpty(),
                KEY_UI_STYLE to uiStyle.orEmpty(),
                KEY_PAGE_INDEX to pageIndex,
                KEY_TAB_NAME to tabName.orEmpty(),
                KEY_CONTENT_MONTH to contentMonth.orEmpty(),
            ),
        )
    }

    fun trackBusinessTaskCompleted(
        taskType: String,
        resultStatus: String,
        durationMs: Long,
        itemCount: Int? = null,
    ) {
        AdFlowTelemetry.emitEvent(
            eventName = EVENT_BUSINESS_TASK_COMPLETED,
            params = mapOf(
                KEY_TASK_TYPE to taskType,
                KEY_RESULT_STATUS to normalizeTerminalResult(resultStatus),
                KEY_DURATION_MS to durationMs,
                KEY_ITEM_COUNT to itemCount,
            ),
        )
    }

    fun trackPurchaseResult(
        orderId: String,
        productId: String,
        resultStatus: String,
        paymentChannel: String? = null,
        paymentPlatform: String? = null,
        purchaseCountry: String? = null,
        amount: Double? = null,
        currency: String? = null,
        scene: String? = null,
    ) {
        // resultStatus is sent as given; nullable arguments stay null in the map instead of
        // becoming empty strings.
        AdFlowTelemetry.emitEvent(
            eventName = EVENT_PURCHASE_RESULT,
            params = mapOf(
                KEY_ORDER_ID to orderId,
                KEY_PRODUCT_ID to productId,
                KEY_PAYMENT_CHANNEL to paymentChannel,
                KEY_PAYMENT_PLATFORM to paymentPlatform,
                KEY_PURCHASE_COUNTRY to purchaseCountry,
                KEY_RESULT_STATUS to resultStatus,
                KEY_AMOUNT to amount,
                KEY_CURRENCY to currency,
                KEY_SCENE to scene,
            ),
        )
    }

    fun trackSubscriptionStatusChanged(
        oldStatus: String,
        newStatus: String,
        changeReason: String,
        productId: String? = null,
    ) {
        AdFlowTelemetry.emitEvent(
            eventName = EVENT_SUBSCRIPTION_STATUS_CHANGED,
            params = mapOf(
                KEY_OLD_STATUS to oldStatus,
                KEY_NEW_STATUS to newStatus,
                KEY_CHANGE_REASON to changeReason,
                KEY_PRODUCT_ID to productId,
            ),
        )
    }

    fun trackCoreAction(
        actionName: VPNCoreAction,
        actionResult: ActionResult,
        durationMs: Long,
        errorCode: String? = null,
    ) {
        // Action and result come from enum values, so only their value strings are sent; a null
        // errorCode becomes "".
        AdFlowTelemetry.emitEvent(
            eventName = EVENT_CORE_ACTION,
            params = mapOf(
                KEY_ACTION_NAME to actionName.value,
                KEY_ACTION_RESULT to actionResult.value,
                KEY_DURATION_MS to durationMs,
                KEY_ERROR_CODE to errorCode.orEmpty(),
            ),
        )
    }

    fun trackNetworkEnvironmentChanged(
        changeReason: NetworkChangeReason,
        networkType: String,
        vpnSessionId: String? = null,
        connectionId: String? = null,
        configVersion: String? = null,
    ) {
        // Change reason is an enum value; the other fields pass through unchanged, including
        // nulls.
        AdFlowTelemetry.emitEvent(
            eventName = EVENT_NETWORK_ENVIRONMENT_CHANGED,
            params = mapOf(
                KEY_CHANGE_REASON to changeReason.value,
                KEY_NETWORK_TYPE to networkType,
                KEY_VPN_SESSION_ID to vpnSessionId,
                KEY_CONNECTION_ID to connectionId,
                KEY_CONFIG_VERSION to configVersion,
            ),
        )
    }

    fun trackSessionHeartbeat(queueSize: Int? = null) {
        // Duration since the last foreground start; 0 if that timestamp is 0 or later than now.
        AdFlowTelemetry.emitEvent(
            eventName = EVENT_SESSION_HEARTBEAT,
            params = mapOf(
                KEY_FOREGROUND_DURATION_MS to safeDiff(foregroundStartedAtMs, System.currentTimeMillis()),
                KEY_QUEUE_SIZE to queueSize,
            ),
        )
    }

    fun trackRemoteConfigResult(
        configVersion: String? = null,
        configSource: RemoteConfigSource? = null,
        fetchResult: ResultStatus,
        applyResult: ResultStatus,
        durationMs: Long,
        errorCode: String? = null,
    ) {
        AdFlowTelemetry.emitEvent(
            eventName = EVENT_REMOTE_CONFIG_RESULT,
            params = mapOf(
                KEY_CONFIG_VERSION to configVersion,
                KEY_CONFIG_SOURCE to configSource?.value,
                KEY_FETCH_RESULT to fetchResult.value,
                KEY_APPLY_RESULT to applyResult.value,
                KEY_DURATION_MS to durationMs,
                KEY_ERROR_CODE to errorCode,
            ),
        )
    }

    fun trackExperimentExposure(
        experimentId: String,
        experimentVersion: String,
        variantId: String,
        screenName: String? = null,
        exposureSource: String? = null,
    ) {
        // All values pass through unchanged; nullable screen and source stay null.
        AdFlowTelemetry.emitEvent(
            eventName = EVENT_EXPERIMENT_EXPOSURE,
            params = mapOf(
                KEY_EXPERIMENT_ID to experimentId,
                KEY_EXPERIMENT_VERSION to experimentVersion,
                KEY_VARIANT_ID to variantId,
                KEY_SCREEN_NAME to screenName,
                KEY_EXPOSURE_SOURCE to exposureSource,
            ),
        )
    }

    fun trackAttributionResult(
        attributionStatus: String,
        attributionProvider: String,
        attributionId: String? = null,
        attributionResult: String? = null,
        attributionData: String? = null,
        mediaSource: String? = null,
        mediaMedium: String? = null,
        campaignId: String? = null,
        adgroupId: String? = null,
        creativeId: String? = null,
        installerPackage: String? = null,
        isOrganic: Boolean? = null,
        errorCode: String? = null,
    ) {
        // Every argument is forwarded under its own key with no normalization, so nulls stay null.
        AdFlowTelemetry.emitEvent(
            eventName = EVENT_ATTRIBUTION_RESULT,
            params = mapOf(
                KEY_ATTRIBUTION_STATUS to attributionStatus,
                KEY_ATTRIBUTION_PROVIDER to attributionProvider,
                KEY_ATTRIBUTION_ID to attributionId,
                KEY_ATTRIBUTION_RESULT to attributionResult,
                KEY_ATTRIBUTION_DATA to attributionData,
                KEY_MEDIA_SOURCE to mediaSource,
                KEY_MEDIA_MEDIUM to mediaMedium,
                KEY_CAMPAIGN_ID to campaignId,
                KEY_ADGROUP_ID to adgroupId,
                KEY_CREATIVE_ID to creativeId,
                KEY_INSTALLER_PACKAGE to installerPackage,
                KEY_IS_ORGANIC to isOrganic,
                KEY_ERROR_CODE to errorCode,
            ),
        )
    }

    fun trackApiRequestResult(
        apiName: String,
        success: Boolean,
        httpCode: Int? = null,
        durationMs: Long,
        errorStage: String? = null,
        errorCode: String? = null,
        requestTraceId: String? = null,
        retryIndex: Int? = null,
        vpnSessionId: String? = null,
        connectionId: String? = null,
        configVersion: String? = null,
    ) {
        // Forwarded without normalization; success is the caller's Boolean even when httpCode is
        // also given.
        AdFlowTelemetry.emitEvent(
            eventName = EVENT_API_REQUEST_RESULT,
            params = mapOf(
                KEY_API_NAME to apiName,
                KEY_SUCCESS to success,
                KEY_HTTP_CODE to httpCode,
                KEY_DURATION_MS to durationMs,
                KEY_ERROR_STAGE to errorStage,
                KEY_ERROR_CODE to errorCode,
                KEY_REQUEST_TRACE_ID to requestTraceId,
                KEY_RETRY_INDEX to retryIndex,
                KEY_VPN_SESSION_ID to vpnSessionId,
                KEY_CONNECTION_ID to connectionId,
                KEY_CONFIG_VERSION to configVersion,
            ),
        )
    }

    fun trackContextProviderUnavailable(
        providerName: String,
        fieldName: String,
        availabilityReason: String,
        errorCode: String? = null,
    ) {
        // Forwarded unchanged; a null errorCode stays null.
        AdFlowTelemetry.emitEvent(
            eventName = EVENT_CONTEXT_PROVIDER_UNAVAILABLE,
            params = mapOf(
                KEY_PROVIDER_NAME to providerName,
                KEY_FIELD_NAME to fieldName,
                KEY_AVAILABILITY_REASON to availabilityReason,
                KEY_ERROR_CODE to errorCode,
            ),
        )
    }

    /**
     * Shared by the automatic exit in trackScreenView and the explicit exit in trackScreenExit, so
     * both produce the same parameter set.
     */
    private fun emitScreenExit(state: ScreenExitState) {
        AdFlowTelemetry.emitEvent(
            eventName = EVENT_SCREEN_EXIT,
            params = mapOf(
                KEY_SCREEN_NAME to state.screenName,
                KEY_NEXT_SCREEN to state.nextScreen,
                KEY_EXIT_ACTION to state.exitAction,
                KEY_SCREEN_DURATION_MS to state.screenDurationMs,
                KEY_APP_STATE to state.appState,
                KEY_SCREEN_VIEW_ID to state.screenViewId,
            ),
        )
    }

    private fun emitAppOnceParams(
        context: Context,
        consentStatus: String?,
        personalizedAllowed: Boolean?,
        countryCode: String?,
        city: String?,
        isSubscriber: Boolean?,
        ipBeforeConnect: String,
        ipBeforeStatus: String,
        ipInfo: SSLogIpInfo?,
    ) {
        // Read once so locale language and the country fallback come from the same default locale.
        val locale = Locale.getDefault()
        // Country picks the first non-blank of the caller's value, the IP lookup's country, then
        // the locale country; e.g. null, "DE" and "US" gives "DE".
        val resolvedCountryCode = countryCode
            ?.takeIf { it.isNotBlank() }
            ?: ipInfo?.country?.takeIf { it.isNotBlank() }
            ?: locale.country
        // City uses the caller's value, then the IP lookup's city, else "".
        val resolvedCity = city
            ?.takeIf { it.isNotBlank() }
            ?: ipInfo?.city.orEmpty()
        AdFlowTelemetry.emitEvent(
            eventName = EVENT_APP_ONCE_PARAMS,
            params = mapOf(
                KEY_CONSENT_STATUS to consentStatus.orEmpty(),
                KEY_PERSONALIZED_ALLOWED to personalizedAllowed,
                KEY_IP_BEFORE_CONNECT to ipBeforeConnect,
                KEY_IP_BEFORE_STATUS to normalizeIpBeforeStatus(ipBeforeStatus),
                KEY_COUNTRY_CODE to resolvedCountryCode,
                KEY_CITY to resolvedCity,
                KEY_DEVICE_MODEL to resolveDeviceModel(),
                KEY_OS_NAME to "Android",
                KEY_OS_VERSION to (android.os.Build.VERSION.RELEASE ?: ""),
                KEY_APP_VERSION to resolveVersionName(context),
                KEY_APP_BUILD to resolveVersionCode(context),
                KEY_LOCALE_LANGUAGE to locale.language,
                KEY_LOCALE_COUNTRY to resolveLocaleCountry(context, locale),
                KEY_TIMEZONE to TimeZone.getDefault().id,
                KEY_OPEN_TIMES to resolveOpenTimes(context),
                KEY_IS_SUBSCRIBER to isSubscriber,
                KEY_REMOTE_CONFIG_APPLIED to SSLogRuntime.environmentProvider?.isRemoteConfigApplied(),
            ),
        )
    }

    private fun beginScreenViewState(screenName: String, previousScreen: String?): ScreenViewState? {
        // Trimmed so " Home " and "Home" are treated as the same screen.
        val normalizedScreen = screenName.trim()
        if (normalizedScreen.isBlank()) return null
        val now = System.currentTimeMillis()
        // The id is created outside the lock; it is only stored if the view is accepted.
        val screenViewId = "ss_screen_${UUID.randomUUID()}"
        synchronized(stateLock) {
            // A repeat view of the active screen is dropped, with no new index, id or exit.
            if (activeScreenName == normalizedScreen) return null
            // If another screen is open, its exit is captured with exitAction "navigate" and this
            // screen as next, reading its start time and id before they are overwritten below.
            val autoExit = if (activeScreenName.isNotBlank()) {
                screenExitStateLocked(
                    screenName = activeScreenName,
                    nextScreen = normalizedScreen,
                    exitAction = "navigate",
                    now = now,
                )
            } else {
                null
            }
            // Previous screen is the caller's non-blank value, else the active screen, else
            // lastScreenName; e.g. after an explicit exit of "A" then a view of "B", previous is
            // "A".
            val resolvedPreviousScreen = previousScreen
                ?.takeIf { it.isNotBlank() }
                ?: activeScreenName.ifBlank { lastScreenName }
            activeScreenName = normalizedScreen
            activeScreenStartedAtMs = now
            activeScreenViewId = screenViewId
            lastScreenName = normalizedScreen
            // The index is taken inside the lock so index order matches the order in which views
            // replaced each other.
            return ScreenViewState(
                screenName = normalizedScreen,
                previousScreen = resolvedPreviousScreen,
                screenIndex = screenIndex.incrementAndGet(),
                screenViewId = screenViewId,
                autoExit = autoExit,
            )
        }
    }

    private fun endScreenViewState(
        screenName: String,
        nextScreen: String?,
        exitAction: String,
    ): ScreenExitState? {
        // Same trimming as beginScreenViewState so names match the stored active screen.
        val normalizedScreen = screenName.trim()
        if (normalizedScreen.isBlank()) return null
        synchronized(stateLock) {
            // Only the active screen can be exited; this also makes a second exit for the same
            // screen return null.
            if (activeScreenName != normalizedScreen) return null
            val state = screenExitStateLocked(
                screenName = normalizedScreen,
                nextScreen = nextScreen.orEmpty(),
                exitAction = exitAction,
                now = System.currentTimeMillis(),
            )
            // Clears the active screen but keeps lastScreenName, so the next view still reports
            // this screen as previous.
            activeScreenName = ""
            activeScreenStartedAtMs = 0L
            activeScreenViewId = ""
            return state
        }
    }

    /**
     * Must be called while holding stateLock, since it reads activeScreenStartedAtMs and
     * activeScreenViewId, which both callers change right after.
     */
    private fun screenExitStateLocked(
        screenName: String,
        nextScreen: String,
        exitAction: String,
        now: Long,
    ): ScreenExitState {
        return ScreenExitState(
            screenName = screenName,
            nextScreen = nextScreen,
            exitAction = normalizeExitAction(exitAction),
            screenDurationMs = safeDiff(activeScreenStartedAtMs, now),
            appState = SSLogRuntime.resolveAppState(),
            screenViewId = activeScreenViewId,
        )
    }

    /**
     * Returns "none" with no active network, "unknown" when the service, capabilities or a
     * matching transport is missing, and "unknown" on any exception such as a missing
     * network-state permission.
     */
    private fun resolveNetworkType(context: Context): String {
        return runCatching {
            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return@runCatching "unknown"
            val network = connectivityManager.activeNetwork ?: return@runCatching "none"
            val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return@runCatching "unknown"
            // Checked in this order, so a network reporting both Wi-Fi and cellular is recorded as
            // "wifi".
            when {
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
                else -> "unknown"
            }
        }.getOrDefault("unknown")
    }

    /**
     * Avoids repeating the maker: "Maker" with model "Maker Z1" gives "Maker Z1", with model "Z1"
     * gives "Maker Z1"; a blank maker gives the model alone.
     */
    private fun resolveDeviceModel(): String {
        val manufacturer = android.os.Build.MANUFACTURER.orEmpty()
        val model = android.os.Build.MODEL.orEmpty()
        return when {
            manufacturer.isBlank() -> model
            model.startsWith(manufacturer, ignoreCase = true) -> model
            else -> "$manufacturer $model"
        }
    }

    private fun resolveLocaleCountry(
        context: Context,
        locale: Locale = Locale.getDefault(),
    ): String {
        // Any exception or a missing telephony service yields an empty SIM country, which falls
        // through to the locale.
        val simCountry = runCatching {
            context.getSystemService(Context.TELEPHONY_SERVICE)
                .let { it as? TelephonyManager }
                ?.simCountryIso
                ?.trim()
                ?.uppercase(Locale.US)
        }.getOrNull().orEmpty()
        if (simCountry.isNotBlank()) return simCountry
        // Upper-cased with Locale.US so the result does not depend on the device language's case
        // rules.
        return locale.country.orEmpty().uppercase(Locale.US)
    }

    private fun resolveFirstInstallTime(context: Context): Long {
        return runCatching {
            val packageManager = context.packageManager
            // API 33 and later use the PackageInfoFlags overload; older versions use the int-flag
            // overload.
            val packageInfo = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                packageManager.getPackageInfo(
                    context.packageName,
                    android.content.pm.PackageManager.PackageInfoFlags.of(0L),
                )
            } else {
                @Suppress("DEPRECATION")
                packageManager.getPackageInfo(context.packageName, 0)
            }
            // A reported 0 or any failure falls back to the current time.
            packageInfo.firstInstallTime.takeIf { it > 0L } ?: System.currentTimeMillis()
        }.getOrDefault(System.currentTimeMillis())
    }

    private fun resolveIsReinstall(context: Context, installTime: Long?): Boolean? {
        return runCatching {
            val packageInfo = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                context.packageManager.getPackageInfo(
                    context.packageName,
                    android.content.pm.PackageManager.PackageInfoFlags.of(0L),
                )
            } else {
                @Suppress("DEPRECATION")
                context.packageManager.getPackageInfo(context.packageName, 0)
            }
            val effectiveInstallTime = installTime ?: packageInfo.firstInstallTime
            val lastUpdateTime = packageInfo.lastUpdateTime
            // True only when both times are positive and the last update is earlier than the
            // install time, e.g. install 2,000 and update 1,500; null if the lookup throws.
            lastUpdateTime > 0L && effectiveInstallTime > 0L && lastUpdateTime < effectiveInstallTime
        }.getOrNull()
    }

    private fun resolveInstallSource(context: Context): String {
        return runCatching {
            val packageManager = context.packageManager
            // API 30 and later use getInstallSourceInfo; older versions use the deprecated
            // installer lookup.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
                packageManager.getInstallSourceInfo(context.packageName).installingPackageName
            } else {
                @Suppress("DEPRECATION")
                packageManager.getInstallerPackageName(context.packageName)
            }
        }.getOrNull()?.takeIf { it.isNotBlank() } ?: "unknown"
    }

    private fun resolveVersionName(context: Context): String {
        return runCatching {
            val packageManager = context.packageManager
            val packageInfo = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                packageManager.getPackageInfo(
                    context.packageName,
                    android.content.pm.PackageManager.PackageInfoFlags.of(0L),
                )
            } else {
                @Suppress("DEPRECATION")
                packageManager.getPackageInfo(context.packageName, 0)
            }
            // A missing versionName or a failure gives an empty string.
            packageInfo.versionName.orEmpty()
        }.getOrDefault("")
    }

    private fun resolveVersionCode(context: Context): Long {
        return runCatching {
            val packageManager = context.packageManager
            val packageInfo = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                packageManager.getPackageInfo(
                    context.packageName,
                    android.content.pm.PackageManager.PackageInfoFlags.of(0L),
                )
            } else {
                @Suppress("DEPRECATION")
                packageManager.getPackageInfo(context.packageName, 0)
            }
            // longVersionCode exists from API 28; earlier versions widen the int versionCode.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                packageInfo.longVersionCode
            } else {
                @Suppress("DEPRECATION")
                packageInfo.versionCode.toLong()
            }
        }.getOrDefault(0L)
    }

    /**
     * Returns the cached IP data only when it is still usable on the current network; any read
     * failure gives null, which triggers a fresh lookup.
     */
    private fun validCachedIpBeforeConnect(context: Context, networkType: String): SSLogIpInfo? {
        return runCatching {
            val prefs = context.getSharedPreferences(PREF_APP_ONCE_PARAMS, Context.MODE_PRIVATE)
            val ip = prefs.getString(PREF_IP_BEFORE_CONNECT, null)?.trim().orEmpty()
            val savedNetworkType = prefs.getString(PREF_IP_BEFORE_NETWORK_TYPE, null)?.trim().orEmpty()
            val savedAt = prefs.getLong(PREF_IP_BEFORE_TS, 0L)
            val now = System.currentTimeMillis()
            // Rejected when the IP is blank or the placeholder, the network type differs, no
            // timestamp was saved, or it is older than 30 minutes; e.g. saved at 1,000,000 and
            // read at 2,900,000 is 1,900,000 ms old and rejected.
            if (
                ip.isBlank() ||
                ip == DEFAULT_IP_BEFORE_CONNECT ||
                savedNetworkType != networkType ||
                savedAt <= 0L ||
                now - savedAt > IP_BEFORE_CACHE_TTL_MS
            ) {
                return@runCatching null
            }
            // Country, city and timezone were stored with orEmpty, so they come back as "" rather
            // than null, and emitAppOnceParams then moves past them to its next fallback.
            SSLogIpInfo(
                ip = ip,
                country = prefs.getString(PREF_IP_BEFORE_COUNTRY, null),
                city = prefs.getString(PREF_IP_BEFORE_CITY, null),
                timezone = prefs.getString(PREF_IP_BEFORE_TIMEZONE, null),
            )
        }.getOrNull()
    }

    /**
     * Overwrites the whole cache entry, tagging it with the network type and the write time that
     * the TTL check reads.
     */
    private fun saveIpBeforeConnectCache(context: Context, networkType: String, ipInfo: SSLogIpInfo) {
        val ip = ipInfo.ip?.trim().orEmpty()
        // A blank IP leaves any earlier cache untouched.
        if (ip.isBlank()) return
        // A storage failure is swallowed so it cannot break the lookup callback.
        runCatching {
            val prefs = context.getSharedPreferences(PREF_APP_ONCE_PARAMS, Context.MODE_PRIVATE)
            prefs.edit {
                putString(PREF_IP_BEFORE_CONNECT, ip)
                putString(PREF_IP_BEFORE_COUNTRY, ipInfo.country.orEmpty())
                putString(PREF_IP_BEFORE_CITY, ipInfo.city.orEmpty())
                putString(PREF_IP_BEFORE_NETWORK_TYPE, networkType)
                putString(PREF_IP_BEFORE_TIMEZONE, ipInfo.timezone.orEmpty())
                putLong(PREF_IP_BEFORE_TS, System.currentTimeMillis())
            }
        }
    }

    /**
     * Loads the persisted count once per process, adds 1, writes it back and caches it; later
     * calls return the cached value without writing.
     */
    private fun resolveOpenTimes(context: Context): Long {
        // Fast path without locking once the count is loaded.
        val cached = appOpenTimes.get()
        if (cached > 0L) return cached
        synchronized(stateLock) {
            // Checked again under the lock so two threads racing here cannot both increment the
            // stored counter.
            val current = appOpenTimes.get()
            if (current > 0L) return current
            return runCatching {
                val prefs = context.getSharedPreferences(PREF_APP_ONCE_PARAMS, Context.MODE_PRIVATE)
                val next = prefs.getLong(PREF_OPEN_TIMES, 0L) + 1L
                prefs.edit { putLong(PREF_OPEN_TIMES, next) }
                appOpenTimes.set(next)
                next
            }.getOrElse {
                appOpenTimes.set(1L)
                1L
            }
        }
    }

    private fun normalizeIpBeforeStatus(value: String): String {
        return normalizeEnum(value, IpBeforeStatus.entries, IpBeforeStatus.UNKNOWN)
    }

    private fun normalizeBackgroundReason(value: String): String {
        return normalizeEnum(value, BackgroundReason.entries, BackgroundReason.UNKNOWN)
    }

    private fun normalizeForegroundReason(value: String): String {
        return normalizeEnum(value, ForegroundReason.entries, ForegroundReason.UNKNOWN)
    }

    private fun normalizePageState(value: String?): String {
        return normalizeEnumOrBlank(value, PageState.entries)
    }

    private fun normalizeActionName(value: String?): String {
        return value?.trim()?.takeIf { it.isNotBlank() } ?: "unknown"
    }

    private fun normalizeExitAction(value: String): String {
        return normalizeEnum(value, ExitAction.entries, ExitAction.UNKNOWN)
    }

    private fun normalizeTerminalResult(value: String): String {
        return normalizeEnum(value, TerminalResult.entries, TerminalResult.FAILED)
    }

    private fun normalizeActionResult(value: String): String {
        return normalizeEnum(value, ActionResult.entries, ActionResult.FAILED)
    }

    /**
     * Like normalizeEnum but returns "" instead of a fallback when the value is null, blank or
     * unlisted.
     */
    private fun normalizeEnumOrBlank(value: String?, allowed: Iterable<BasicLogEnumValue>): String {
        val normalized = value?.trim()?.lowercase(Locale.US).orEmpty()
        if (normalized.isBlank()) return ""
        return if (allowed.any { it.value == normalized }) normalized else ""
    }

    /**
     * Trims and lower-cases with Locale.US, then keeps the result only if it equals an entry's
     * value; e.g. " Foo " becomes "foo" if some entry's value is "foo", else the fallback's value.
     */
    private fun normalizeEnum(
        value: String?,
        allowed: Iterable<BasicLogEnumValue>,
        fallback: BasicLogEnumValue,
    ): String {
        val normalized = value?.trim()?.lowercase(Locale.US).orEmpty()
        return if (allowed.any { it.value == normalized }) normalized else fallback.value
    }

    /**
     * Elapsed time that is never negative: either time 0 or less means 0, and an end before the
     * start also means 0; e.g. 1,000 to 1,500 gives 500.
     */
    private fun safeDiff(startAtMs: Long, endAtMs: Long): Long {
        if (startAtMs <= 0L || endAtMs <= 0L) return 0L
        return if (endAtMs >= startAtMs) endAtMs - startAtMs else 0L
    }

    /**
     * Snapshot taken under stateLock so the view event can be emitted after the lock is released;
     * autoExit holds the closed previous screen, if any.
     */
    private data class ScreenViewState(
        val screenName: String,
        val previousScreen: String,
        val screenIndex: Long,
        val screenViewId: String,
        val autoExit: ScreenExitState?,
    )

    /**
     * Snapshot of a closed screen, taken under stateLock before the active fields are reset or
     * overwritten, so the exit event keeps the closed screen's duration and view id.
     */
    private data class ScreenExitState(
        val screenName: String,
        val nextScreen: String,
        val exitAction: String,
        val screenDurationMs: Long,
        val appState: String,
        val screenViewId: String,
    )
}
