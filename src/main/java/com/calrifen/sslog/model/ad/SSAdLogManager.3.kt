package com.calrifen.sslog.model.ad

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.os.Build
import com.calrifen.sslog.AppUtils
import com.calrifen.sslog.SSLogRuntime

/**
 * Holds per-scene ad state and turns each lifecycle call into one or two analytics events.
 */
object SSAdLogManager {

    private val stateLock = Any()

    fun trackShowFailed(
        sceneType: Any,
        errorDomain: String?,
        errorCode: String?,
        errorMessage: String?,
    ) {
        val snapshot = displayAdState(sceneType)
        emitAdEvent(
            "jk_ad_show_failed",
            mapOf(
                "ad_format" to adFormat(sceneType).value,
                "placement" to snapshot.placement.value,
                "request_id" to snapshot.requestId,
                "ad_instance_id" to snapshot.adInstanceId,
                "error_domain" to errorDomain.orEmpty(),
                "error_code" to errorCode.orEmpty(),
                "error_message" to truncate(errorMessage),
            ).withVpnDisplayContext(snapshot),
        )
    }

    fun trackJavascriptEngineError(
        context: Context,
        sceneType: Any,
        errorDomain: String?,
        errorCode: String?,
        errorMessage: String?,
        sdkVersion: String?,
    ) {
        // Only messages that isJavascriptEngineError accepts produce an event; any other failure
        // returns here with nothing emitted and no state read.
        if (!isJavascriptEngineError(errorMessage)) return

        val appContext = context.applicationContext
        val snapshot = requestAdStateSnapshot(sceneType)
        // The package manager and system services are taken from the application context rather
        // than the one passed in.
        val packageManager = appContext.packageManager
        val activityManager = appContext.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
        // If the activity service is unavailable, this MemoryInfo is never filled, so the memory
        // fields below report its unfilled values instead of failing.
        val memoryInfo = ActivityManager.MemoryInfo().also { activityManager?.getMemoryInfo(it) }
        val webViewPackage = currentWebViewPackageName()
        // A blank result is treated as "not installed": the same value drives both
        // google_play_services_available and the reported version, which becomes "unknown".
        val gmsVersion = packageVersion(packageManager, "com.google.android.gms")
        emitAdEvent(
            "jk_ad_javascript_engine_error",
            mapOf(
                "ad_format" to adFormat(sceneType).value,
                "placement" to snapshot.placement.value,
                "request_id" to snapshot.requestId,
                "load_duration_ms" to durationSince(snapshot.requestStartedAtMs),
                "error_domain" to errorDomain.orEmpty(),
                "error_code" to errorCode.orEmpty(),
                "error_category" to "javascript_engine_unavailable",
                "error_message" to truncate(errorMessage),
                "failure_stage" to AdLoadFailureStage.WEBVIEW.value,
                "network_diagnosis" to AdNetworkDiagnosis.WEBVIEW_ERROR.value,
                "app_version" to AppUtils.getVersionName(appContext),
                "sdk_version" to sdkVersion.orEmpty().ifBlank { "unknown" },
                "android_version" to Build.VERSION.RELEASE.orEmpty().ifBlank { Build.VERSION.SDK_INT.toString() },
                "device_model" to "${Build.MANUFACTURER} ${Build.MODEL}".trim().ifBlank { "unknown" },
                "webview_package" to webViewPackage.ifBlank { "unknown" },
                "webview_version" to currentWebViewVersion(),
                "chrome_version" to packageVersion(packageManager, "com.android.chrome").ifBlank { "unknown" },
                "google_play_services_available" to gmsVersion.isNotBlank(),
                "google_play_services_version" to gmsVersion.ifBlank { "unknown" },
                "is_low_ram_device" to (activityManager?.isLowRamDevice ?: false),
                "available_memory_mb" to (memoryInfo.availMem / 1024 / 1024).coerceAtLeast(0L),
                "total_memory_mb" to (memoryInfo.totalMem / 1024 / 1024).coerceAtLeast(0L),
            ).withVpnSession(snapshot),
        )
    }

    /**
     * cache_age_ms is the time from the stored load time until now.
     */
    fun trackCacheExpired(sceneType: Any) {
        // A null snapshot means there was no cached ad to expire, so no event is emitted.
        val snapshot = markAdCacheExpiredState(sceneType) ?: return
        emitAdEvent(
            "jk_ad_cache_expired",
            mapOf(
                "ad_format" to adFormat(sceneType).value,
                "placement" to snapshot.placement.value,
                "request_id" to snapshot.requestId,
                "ad_instance_id" to snapshot.adInstanceId,
                "cache_age_ms" to durationSince(snapshot.loadedAtMs),
            ).withVpnSession(snapshot),
        )
    }

    /**
     * This emits a hit on every call; trackCacheTake emits one only when its snapshot asks for it.
     */
    fun trackCacheHit(sceneType: Any) {
        val snapshot = markAdCacheHitState(sceneType)
        emitAdEvent(
            "jk_ad_cache_hit",
            mapOf(
                "ad_format" to adFormat(sceneType).value,
                "placement" to snapshot.placement.value,
                "opportunity_id" to snapshot.opportunityId,
                "request_id" to snapshot.requestId,
                "ad_instance_id" to snapshot.adInstanceId,
                "cache_age_ms" to durationSince(snapshot.loadedAtMs),
            ).withVpnSession(snapshot),
        )
    }

    fun trackCacheMiss(sceneType: Any, missReason: MissReason) {
        val snapshot = prepareAdShowState(sceneType)
        emitAdEvent(
            "jk_ad_cache_miss",
            mapOf(
                "ad_format" to adFormat(sceneType).value,
                "placement" to snapshot.placement.value,
                "opportunity_id" to snapshot.opportunityId,
                "miss_reason" to missReason.value,
            ).withVpnSession(snapshot),
        )
    }

    // Only records the refill reason; no event is emitted here.
    fun trackCacheRefill(sceneType: Any, refillReason: RefillReason, cacheSizeBefore: Int) {
        // Per-scene state is mutated under stateLock, the same lock the state helpers are expected
        // to share; the stored reason is kept for a later event.
        synchronized(stateLock) {
            stateOf(sceneType).pendingRefillReason = refillReason
        }
    }

    fun trackCacheTake(sceneType: Any) {
        val takeSnapshot = takeAdCacheState(sceneType)
        val snapshot = takeSnapshot.snapshot
        // The hit event is conditional on the take snapshot, unlike trackCacheHit; when it fires
        // it is emitted before the take event.
        if (takeSnapshot.shouldEmitCacheHit) {
            emitAdEvent(
                "jk_ad_cache_hit",
                mapOf(
                    "ad_format" to adFormat(sceneType).value,
                    "placement" to snapshot.placement.value,
                    "opportunity_id" to snapshot.opportunityId,
                    "request_id" to snapshot.requestId,
                    "ad_instance_id" to snapshot.adInstanceId,
                    "cache_age_ms" to durationSince(snapshot.loadedAtMs),
                ).withVpnSession(snapshot),
            )
        }
        // The take event is emitted on every call, whether or not a hit was reported above.
        emitAdEvent(
            "jk_ad_cache_take",
            mapOf(
                "ad_format" to adFormat(sceneType).value,
                "placement" to snapshot.placement.value,
                "opportunity_id" to snapshot.opportunityId,
                "request_id" to snapshot.requestId,
                "ad_instance_id" to snapshot.adInstanceId,
            ).withVpnSession(snapshot),
        )
    }

    fun trackShowAttempt(sceneType: Any, activity: Activity) {
        // The show attempt is recorded in state first, so loaded_to_show_ms measures up to the
        // stored attempt time rather than the moment of emitting.
        val state = beginAdShowAttemptState(sceneType)
        // The normalized activity state is reported under both activity_state and
        // presentation_context_state, so the two fields always carry the same value.
        val activityState = normalizePresentationContextState(resolveActivityState(activity))
        emitAdEvent(
            "jk_ad_show_attempt",
            mapOf(
                "ad_format" to adFormat(sceneType).value,
                "placement" to state.placement.value,
                "opportunity_id" to state.opportunityId,
                "request_id" to state.requestId,
                "ad_instance_id" to state.adInstanceId,
                "loaded_to_show_ms" to safeDiff(state.loadedAtMs, state.showAttemptAtMs),
                "activity_state" to activityState,
                "presentation_context_state" to activityState,
                "app_state" to SSLogRuntime.resolveAppState(),
                "trigger_type" to state.triggerType.value,
            ).withVpnDisplayContext(state),
        )
    }

    fun trackShowBlocked(
        sceneType: Any,
        blockedReason: BlockedReason,
        fromScreen: String?,
        toScreen: String? = null,
    ) {
        val snapshot = prepareAdShowState(sceneType)
        emitAdEvent(
            "jk_ad_show_blocked",
            mapOf(
                "ad_format" to adFormat(sceneType).value,
                "placement" to snapshot.placement.value,
                "opportunity_id" to snapshot.opportunityId,
                "request_id" to snapshot.requestId,
                "ad_instance_id" to snapshot.adInstanceId,
                "blocked_reason" to blockedReason.value,
                "from_screen" to fromScreen.orEmpty(),
                "to_screen" to toScreen.orEmpty(),
                "loaded_to_block_ms" to durationSince(snapshot.loadedAtMs),
                "app_state" to SSLogRuntime.resolveAppState(),
            ).withVpnSession(snapshot),
        )
    }

    fun trackShowSuccess(sceneType: Any) {
        val state = markAdShowSuccessState(sceneType)
        emitAdEvent(
            "jk_ad_show_success",
            mapOf(
                "ad_format" to adFormat(sceneType).value,
                "placement" to state.placement.value,
                "opportunity_id" to state.opportunityId,
                "request_id" to state.requestId,
                "ad_instance_id" to state.adInstanceId,
            ).withVpnDisplayContext(state),
        )
    }

    /**
     * Both durations end at the impression time just stored in state, for example a request at
     * 1000 ms and an impression at 4500 ms give 3500.
     */
    fun trackImpression(sceneType: Any) {
        val state = markAdImpressionState(sceneType)
        emitAdEvent(
            "jk_ad_impression",
            mapOf(
                "ad_format" to adFormat(sceneType).value,
                "placement" to state.placement.value,
                "opportunity_id" to state.opportunityId,
                "request_id" to state.requestId,
                "ad_instance_id" to state.adInstanceId,
                "request_to_impression_ms" to safeDiff(state.requestStartedAtMs, state.impressionAtMs),
                "show_to_impression_ms" to safeDiff(state.showStartedAtMs, state.impressionAtMs),
                "ad_source" to state.adSource,
                "mediation_adapter" to state.mediationAdapter,
            ).withVpnDisplayContext(state),
        )
    }

    fun trackClick(sceneType: Any) {
        val state = displayAdState(sceneType)
        emitAdEvent(
            "jk_ad_click",
            mapOf(
                "ad_format" to adFormat(sceneType).value,
                "placement" to state.placement.value,
                "request_id" to state.requestId,
                "ad_instance_id" to state.adInstanceId,
            ).withVpnDisplayContext(state),
        )
    }

    /**
     * show_duration_ms runs from the stored show start until now, not until a stored dismiss time.
     */
    fun trackDismissed(sceneType: Any) {
        val snapshot = displayAdState(sceneType)
        emitAdEvent(
            "jk_ad_dismissed",
            mapOf(
                "ad_format" to adFormat(sceneType).value,
                "placement" to snapshot.placement.value,
                "request_id" to snapshot.requestId,
                "ad_instance_id" to snapshot.adInstanceId,
                "show_duration_ms" to durationSince(snapshot.showStartedAtMs),
            ).withVpnSession(snapshot),
        )
    }

    /**
     * This event carries only its arguments: no scene lookup is made, so it has no ad_format,
     * placement or VPN context.
     */
    fun trackRewardEarned(requestId: String, rewardType: String, rewardAmount: Double) {
        emitAdEvent(
            "jk_ad_reward_earned",
            mapOf(
                "request_id" to requestId,
                "reward_type" to rewardType,
                "reward_amount" to rewardAmount,
            ),
        )
    }

    fun trackPaidEvent(
        sceneType: Any,
        valueMicros: Long,
        currencyCode: String,
        precisionType: String,
        adSource: String? = null,
        mediationAdapter: String? = null,
    ) {
        // An explicit adSource or mediationAdapter overrides the values stored in state; passing
        // null falls back to the stored ones.
        val snapshot = displayAdState(sceneType)
        emitAdEvent(
            "jk_ad_paid_event",
            mapOf(
                "ad_format" to adFormat(sceneType).value,
                "placement" to snapshot.placement.value,
                "opportunity_id" to snapshot.opportunityId,
                "request_id" to snapshot.requestId,
                "ad_instance_id" to snapshot.adInstanceId,
                "value_micros" to valueMicros,
                "currency_code" to currencyCode,
                "precision_type" to precisionType,
                "ad_source" to (adSource ?: snapshot.adSource),
                "mediation_adapter" to (mediationAdapter ?: snapshot.mediationAdapter),
            ).withVpnDisplayContext(snapshot),
        )
    }

    /**
     * ad_format always comes from sceneType even when a different placement is passed, so the two
     * fields can differ. Returns the new opportunity id for correlating later events.
     */
    private fun trackOpportunity(
        sceneType: Any,
        triggerType: AdOpportunityTriggerType,
        eligible: Boolean,
        blockedReason: BlockedReason,
        placement: AdFormat = adFormat(sceneType),
        decisionId: String? = null,
    ): String {
        val state = beginAdOpportunityState(sceneType, triggerType, placement, decisionId)
        emitAdEvent(
            "jk_ad_opportunity",
            mapOf(
                "opportunity_id" to state.opportunityId,
                "trigger_type" to state.triggerType.value,
                "ad_format" to adFormat(sceneType).value,
                "placement" to state.placement.value,
                "decision_id" to decisionId,
            ).withVpnSession(state),
        )
        return state.opportunityId
    }

}
