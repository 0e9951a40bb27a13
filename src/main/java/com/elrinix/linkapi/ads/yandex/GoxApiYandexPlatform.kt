/*
 * Adapts the Yandex Mobile Ads SDK to the app's ad-platform base by starting the SDK, checking
 * remote config per scene, and routing each scene type to a singleton ad unit: Open, Interstitial,
 * Native or Rewarded. A request first passes the config and presenter checks in loadAndShow or
 * loadNativeAndShow. It then shows from cache or calls loadSource, which shares one pending load
 * per scene type through the base class's inflightLoads map and loadMutex. The fields sdkReady and
 * configApplyPending link sourceIdChanged with the SDK's init callback, so an id change that comes
 * before init is applied once init completes.
 */
package com.elrinix.linkapi.ads.yandex

import android.app.Activity
import android.content.Context
import android.content.pm.ApplicationInfo
import android.view.View
import android.widget.FrameLayout
import com.elrinix.linkapi.ads.GoxApiAdPlatformBase
import com.elrinix.linkapi.ads.GoxApiUmp
import com.elrinix.linkapi.api.GoxApiBaseActivity
import com.elrinix.linkapi.api.GoxApiConfig
import com.elrinix.linkapi.api.GoxApiCoreApp
import com.elrinix.linkapi.api.GoxApiRemoteConfig
import com.elrinix.linkapi.api.GoxApiSdk
import com.elrinix.linkapi.api.analytics.GoxApiLogBridge
import com.elrinix.linkapi.api.data.SceneType
import com.elrinix.linkapi.common.GoxApiLifecycleObserver
import com.calrifen.sslog.SSLogApi
import com.calrifen.sslog.model.ad.BlockedReason
import com.calrifen.sslog.model.ad.MissReason
import com.yandex.mobile.ads.common.YandexAds
import java.lang.ref.WeakReference
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.sync.withLock

class GoxApiYandexPlatform: GoxApiAdPlatformBase() {

    /**
     * Set by sourceIdChanged and cleared by whichever path applies the new config: sourceIdChanged
     * itself if the SDK is ready, or the init callback otherwise.
     */
    private var configApplyPending = false
    /**
     * Becomes true only inside the YandexAds.initialize completion block and is never reset.
     */
    private var sdkReady = false

    /**
     * Clears the aId of all four ad units, then applies the new config at once if the SDK is
     * ready, or leaves the pending flag for initPlatform to handle.
     */
    override fun sourceIdChanged(context: Context) {
        try {
            GoxApiYandexNative.instance.aId = ""
            GoxApiYandexOpen.instance.aId = ""
            GoxApiYandexInterstitial.instance.aId = ""
            GoxApiYandexRewarded.instance.aId = ""
            // The flag is set before the ready check, so an id change during SDK startup is not
            // lost; the init callback sees it and applies it.
            configApplyPending = true
            if (sdkReady) {
                configApplyPending = false
                applyUpdatedAdConfig(context.applicationContext)
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    /**
     * On success the caller's callback runs inside the SDK's init completion. If the setup code
     * throws, it runs from the catch block instead, after the failure is logged.
     */
    override fun initPlatform(context: Context, callback: (() -> Unit)?) {
        try {
            val appContext = context.applicationContext
            GoxApiLogBridge.trackAdEnvironment(appContext)
            SSLogApi.ad.trackSdkInitStart(
                appContext,
                GoxApiUmp.getInstance(appContext).mapConsentStatus(),
            )
            // Debug mode follows the manifest's debuggable flag, which turns on SDK logging and
            // the on-screen error indicator.
            val debug = (appContext.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
            // Consent is passed to Yandex only when the consent helper allows ad requests;
            // otherwise setUserConsent is not called at all.
            if (GoxApiUmp.getInstance(appContext).canRequestAds) {
                YandexAds.setUserConsent(true)
            }
            if (debug) {
                YandexAds.enableLogging(true)
                YandexAds.enableDebugErrorIndicator(true)
            }
            YandexAds.initialize(appContext) {
                sdkReady = true
                SSLogApi.ad.trackSdkInitSuccess("yandex", "ready=1,not_ready=0")
                callback?.invoke()
                // A pending config change wins over the plain refresh. applyUpdatedAdConfig
                // already calls refreshSource, so the else branch keeps both from loading.
                if (configApplyPending) {
                    configApplyPending = false
                    applyUpdatedAdConfig(appContext)
                } else {
                    val config = GoxApiRemoteConfig.getInstance().currentConfig
                    if (config.enable) {
                        refreshSource(appContext)
                    }
                }
            }
        } catch (e: Throwable) {
            e.printStackTrace()
            SSLogApi.ad.trackSdkInitFailed("init_exception", e.message ?: "")
            callback?.invoke()
        }
    }

    /**
     * The when covers every SceneType, so adding a new scene type needs a branch here as well.
     */
    override fun bReady(context: Context, type: SceneType): Boolean {
        return when (type) {
            SceneType.OPEN -> GoxApiYandexOpen.instance.isReady(context)
            SceneType.INTERS -> GoxApiYandexInterstitial.instance.isReady(context)
            SceneType.NATIVE -> GoxApiYandexNative.instance.isReady(context)
            SceneType.REWARD -> GoxApiYandexRewarded.instance.isReady(context)
        }
    }

    /**
     * The order is: remote-config gate, then native handling, then show from cache on a hit, or an
     * on-demand load followed by a show on a miss.
     */
    override fun loadAndShow(
        activity: Activity,
        type: SceneType,
        callback: GoxApiConfig.OnGpDisplayListener?,
        nativeContainer: FrameLayout?
    ) {
        if (!sceneAllowed(type)) {
            SSLogApi.ad.trackEligibility(
                type,
                false,
                BlockedReason.REMOTE_CONFIG_DISABLED,
                decisionId = SSLogApi.ad.newDecisionId(),
            )
            nativeContainer?.visibility = View.GONE
            callback?.fail()
            return
        }
        // A native ad needs a container to render into. Without one the request is logged as
        // having no presenter and fails without loading.
        if (type == SceneType.NATIVE) {
            if (nativeContainer != null) {
                loadNativeAndShow(activity, nativeContainer, true, callback)
            } else {
                SSLogApi.ad.trackShowBlocked(
                    type,
                    BlockedReason.NO_PRESENTER,
                    activity.javaClass.simpleName,
                )
                callback?.fail()
            }
            return
        }
        if (bReady(activity, type)) {
            SSLogApi.ad.trackCacheHit(type)
            showSource(activity, type, callback, nativeContainer)
        } else {
            SSLogApi.ad.trackCacheMiss(type, MissReason.EMPTY)
            // Tags the next load of this type as on-demand for analytics before loadSource starts
            // it.
            SSLogApi.ad.markNextLoadAsOnDemand(type)
            loadSource(activity, type, object : GoxApiConfig.OnGpLoadListener {
                override fun load() {
                    showSource(activity, type, callback, nativeContainer)
                }

                override fun fail() {
                    nativeContainer?.visibility = View.GONE
                    callback?.fail()
                }
            })
        }
    }

    /**
     * Works like loadAndShow but only for native ads; bHorizontal is passed through unchanged to
     * the native unit.
     */
    override fun loadNativeAndShow(
        activity: Activity,
        nativeContainer: FrameLayout,
        bHorizontal: Boolean,
        callback: GoxApiConfig.OnGpDisplayListener?
    ) {
        if (!sceneAllowed(SceneType.NATIVE)) {
            SSLogApi.ad.trackEligibility(
                SceneType.NATIVE,
                false,
                BlockedReason.REMOTE_CONFIG_DISABLED,
                decisionId = SSLogApi.ad.newDecisionId(),
            )
            nativeContainer.visibility = View.GONE
            callback?.fail()
            return
        }
        val type = SceneType.NATIVE
        if (bReady(activity, type)) {
            SSLogApi.ad.trackCacheHit(type)
            showNativeSource(activity, nativeContainer, bHorizontal, callback)
        } else {
            SSLogApi.ad.trackCacheMiss(type, MissReason.EMPTY)
            SSLogApi.ad.markNextLoadAsOnDemand(type)
            loadSource(activity, type, object : GoxApiConfig.OnGpLoadListener {
                override fun load() {
                    showNativeSource(activity, nativeContainer, bHorizontal, callback)
                }

                override fun fail() {
                    // The container is hidden only if it is empty, so a native ad already placed
                    // in it stays visible after a failed reload.
                    if (nativeContainer.childCount == 0) nativeContainer.visibility = View.GONE
                    callback?.fail()
                }
            })
        }
    }

    override fun loadSource(context: Context, type: SceneType, callback: GoxApiConfig.OnGpLoadListener?) {
        // Loads are refused while GoxApiSdk.bAdLoadEnabled is false, logged as VPN not connected.
        if (!GoxApiSdk.bAdLoadEnabled) {
            SSLogApi.ad.trackEligibility(
                type,
                false,
                BlockedReason.VPN_NOT_CONNECTED,
                decisionId = SSLogApi.ad.newDecisionId(),
            )
            callback?.fail()
            return
        }
        if (!sceneAllowed(type)) {
            SSLogApi.ad.trackEligibility(
                type,
                false,
                BlockedReason.REMOTE_CONFIG_DISABLED,
                decisionId = SSLogApi.ad.newDecisionId(),
            )
            callback?.fail()
            return
        }

        // The load keeps only the application context, held weakly, so the coroutine does not hold
        // on to the calling Activity.
        val appContext = context.applicationContext
        val contextRef: WeakReference<Context?> = WeakReference(appContext)

        adScope.launch {
            // Reuse an in-flight load for the same scene type, otherwise start a new one
            val deferred = loadMutex.withLock {
                val existing = inflightLoads[type]
                if (existing != null) {
                    return@withLock existing
                } else {
                    val newDeferred = CompletableDeferred<Boolean>()
                    inflightLoads[type] = newDeferred

                    // When a load starts while currentValue is true, currentValue is cleared and
                    // false is emitted on _allInflightLoadsFinished, telling observers that loads
                    // are pending.
                    inflightCount.incrementAndGet()
                    if (currentValue) {
                        currentValue = false
                        _allInflightLoadsFinished.emit(false)
                    }
                    val currentContext = contextRef.get()
                    // If the weak reference is already cleared, the deferred completes with false
                    // and finishInflight is called, so waiters get a failure instead of hanging.
                    if (currentContext == null) {
                        newDeferred.complete(false)
                        finishInflight(type)
                        return@withLock newDeferred
                    }
                    // The new deferred is passed to startUnderlyingLoad, and every caller of this
                    // type awaits the same deferred.
                    startUnderlyingLoad(currentContext, type, newDeferred)
                    return@withLock newDeferred
                }
            }
            if (callback != null) {
                // A timeout gives null, which counts as failure. withTimeoutOrNull cancels only
                // this await, not the shared deferred. For example, two INTERS requests made
                // during one load both await it, and each may time out on its own.
                val status = withTimeoutOrNull(timeoutMillis) {
                    deferred.await()
                }
                val success = status == true
                // Listener results are always delivered on the main thread, whether the load
                // succeeded, failed or timed out.
                withContext(Dispatchers.Main) {
                    if (success) {
                        callback.load()
                    } else {
                        callback.fail()
                    }
                }
            }
        }
    }

    /**
     * The remote-config check is repeated here because a cached ad may be shown after config has
     * changed since it was loaded.
     */
    override fun showSource(
        activity: Activity,
        type: SceneType,
        callback: GoxApiConfig.OnGpDisplayListener?,
        nativeContainer: FrameLayout?
    ) {
        // A finishing or destroyed Activity cannot present an ad, so the request is logged as
        // NO_PRESENTER and fails.
        if (!activity.isFinishing && !activity.isDestroyed) {
            if (!sceneAllowed(type)) {
                SSLogApi.ad.trackShowBlocked(
                    type,
                    BlockedReason.REMOTE_CONFIG_DISABLED,
                    activity.javaClass.simpleName,
                )
                callback?.fail()
                return
            }
            when (type) {
                SceneType.OPEN -> {
                    GoxApiYandexOpen.instance.showSource(activity, callback)
                }
                SceneType.INTERS -> {
                    GoxApiYandexInterstitial.instance.showSource(activity, callback)
                }
                // Native ads are shown through showNativeSource; this branch takes no action.
                SceneType.NATIVE -> {
                }
                SceneType.REWARD -> {
                    GoxApiYandexRewarded.instance.showSource(activity, callback)
                }
            }
        } else {
            SSLogApi.ad.trackShowBlocked(
                type,
                BlockedReason.NO_PRESENTER,
                activity.javaClass.simpleName,
            )
            callback?.fail()
        }
    }

    override fun showNativeSource(
        activity: Activity,
        nativeContainer: FrameLayout,
        bHorizontal: Boolean,
        callback: GoxApiConfig.OnGpDisplayListener?
    ) {
        try {
            // One combined check guards the show; the blocked reason below is chosen again from
            // the Activity state, so a live Activity with native disabled logs
            // REMOTE_CONFIG_DISABLED.
            if (!activity.isFinishing && !activity.isDestroyed && sceneAllowed(SceneType.NATIVE)) {
                GoxApiYandexNative.instance.showNativeSource(activity, nativeContainer, bHorizontal, callback)
            } else {
                SSLogApi.ad.trackShowBlocked(
                    SceneType.NATIVE,
                    if (activity.isFinishing || activity.isDestroyed) {
                        BlockedReason.NO_PRESENTER
                    } else {
                        BlockedReason.REMOTE_CONFIG_DISABLED
                    },
                    activity.javaClass.simpleName,
                )
                nativeContainer.visibility = View.GONE
                callback?.fail()
            }
        } catch (t: Throwable) {
            // Exceptions thrown while showing are printed and not rethrown to the caller.
            t.printStackTrace()
        }
    }

    /**
     * A scene is allowed only when the global enable flag and that scene's own flag are both on;
     * either one off blocks it.
     */
    private fun sceneAllowed(type: SceneType): Boolean {
        val config = GoxApiRemoteConfig.getInstance().currentConfig
        return config.enable && config.bSceneByTypeEnabled(type)
    }

    /**
     * Runs after a source id change: it reloads all units, refreshes native on the foreground
     * screen, and may load and show an open ad.
     */
    private fun applyUpdatedAdConfig(context: Context) {
        if (!GoxApiRemoteConfig.getInstance().currentConfig.enable) return
        refreshSource(context)
        // With no foreground Activity, only the background refresh happens.
        val activity = GoxApiLifecycleObserver.currentForegroundActivity() ?: return
        if (activity is GoxApiBaseActivity && sceneAllowed(SceneType.NATIVE)) {
            activity.refreshNativeSource(activity.bNativeH)
        }
        // An open ad is loaded and shown only when bBackState is false, the screen is not
        // StartActivity, OPEN is allowed and no open ad is cached yet; there is no listener for
        // the result.
        if (!GoxApiCoreApp.bBackState
            && activity.javaClass.simpleName != "StartActivity"
            && sceneAllowed(SceneType.OPEN)
            && !bReady(activity, SceneType.OPEN)
        ) {
            loadAndShow(activity, SceneType.OPEN, null, null)
        }
    }

    /**
     * Starts loads for all four types without listeners. Each goes through the same gates and
     * sharing as loadSource, so a type that is already loading is not requested twice.
     */
    private fun refreshSource(context: Context) {
        try {
            loadSource(context, SceneType.NATIVE)
            loadSource(context, SceneType.INTERS)
            loadSource(context, SceneType.OPEN)
            loadSource(context, SceneType.REWARD)
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }
}
