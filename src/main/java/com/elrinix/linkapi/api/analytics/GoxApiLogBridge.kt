/*
 * Connects the SSLog logging runtime to this app. install stores the application context and gives
 * SSLog an environment provider that answers its questions from the lifecycle observer, the app's
 * background flag, the VPN SDK status and remote config. It also sets a reporter that forwards
 * each event through a lazily created repository. The reporter drops result events of the
 * batch-report request, so reporting does not feed back into itself. trackAdEnvironment collects
 * device, WebView, Play services, Chrome and memory data for one environment-check event and
 * swallows any failure.
 */
package com.elrinix.linkapi.api.analytics

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.webkit.WebView
import com.google.gson.JsonParser
import com.elrinix.linkapi.api.GoxApiCoreApp
import com.elrinix.linkapi.api.GoxApiRemoteConfig
import com.elrinix.linkapi.api.data.SceneType
import com.elrinix.linkapi.api.request.GoxApiRepository
import com.elrinix.linkapi.api.request.bean.UserDefault
import com.elrinix.linkapi.common.GoxApiLifecycleObserver
import com.elrinix.linkbox.core.GoxBoxVpnSdk
import com.calrifen.sslog.AppUtils
import com.calrifen.sslog.SSLogApi
import com.calrifen.sslog.SSLogEnvironmentProvider
import com.calrifen.sslog.SSLogReporter
import com.calrifen.sslog.SSLogRuntime

object GoxApiLogBridge {
    /**
     * Built on the first report that gets past the filter, not during install.
     */
    private val repository: GoxApiRepository by lazy { GoxApiRepository() }

    fun install(application: Application) {
        // Keeps the application context rather than the Application argument, so SSLog holds the
        // process-wide context.
        SSLogRuntime.applicationContext = application.applicationContext
        SSLogRuntime.environmentProvider = object : SSLogEnvironmentProvider {
            override fun currentScreenName(): String {
                return GoxApiLifecycleObserver.currentScreenName()
            }

            override fun isAppInBackground(): Boolean {
                return GoxApiCoreApp.bBackState
            }

            override fun isVpnActive(): Boolean {
                return GoxBoxVpnSdk.getCurrentConnectionStatus() == GoxBoxVpnSdk.ConnectionState.CONNECTED
            }

            override fun isRemoteConfigApplied(): Boolean {
                return GoxApiRemoteConfig.getInstance().remoteConfigApplied
            }

            override fun isAdSceneEnabled(scene: Any): Boolean {
                // Any scene that is not a SceneType counts as enabled; for example, a String scene
                // returns true without reading the config.
                val sceneType = scene as? SceneType ?: return true
                return GoxApiRemoteConfig.getInstance().currentConfig.bSceneByTypeEnabled(sceneType)
            }

            override fun vpnState(): String {
                // The when is an expression, so it must cover every ConnectionState; a new state
                // needs a branch here, and a null status maps to "unknown".
                return when (GoxBoxVpnSdk.getCurrentConnectionStatus()) {
                    GoxBoxVpnSdk.ConnectionState.CONNECTING -> "connecting"
                    GoxBoxVpnSdk.ConnectionState.CONNECTED -> "connected"
                    GoxBoxVpnSdk.ConnectionState.DISCONNECTED -> "disconnected"
                    null -> "unknown"
                }
            }
        }
        SSLogRuntime.reporter = object : SSLogReporter {
            override suspend fun report(eventName: String, payloadJson: String) {
                // Filtered events are dropped silently; nothing is sent for them.
                if (shouldSkipBackendReport(eventName, payloadJson)) {
                    return
                }
                // The event name becomes the type and the raw JSON payload becomes the data,
                // passed on unchanged.
                repository.reportLogAnalytics(
                    UserDefault(
                        type = eventName,
                        data = payloadJson
                    )
                )
            }
        }
    }

    // Results of the batch report request itself are not sent back to the backend
    private fun shouldSkipBackendReport(eventName: String, payloadJson: String): Boolean {
        // Only this event name is parsed; every other event is reported without looking at its
        // payload.
        if (eventName != "jk_api_request_result") {
            return false
        }
        // Malformed JSON, a non-object payload or a non-string api_name throws, which gives false,
        // so the event is still reported.
        return runCatching {
            val apiName = JsonParser.parseString(payloadJson)
                .asJsonObject
                .get("api_name")
                ?.asString
                .orEmpty()
            // This is a substring match, so an api_name such as "/v1/performance/batchReport" is
            // also skipped; a missing api_name becomes "" and does not match.
            apiName.contains("performance/batchReport")
        }.getOrDefault(false)
    }

    fun trackAdEnvironment(context: Context) {
        // Any exception while gathering or tracking prints its stack trace, and no event is sent.
        runCatching {
            val appContext = context.applicationContext
            val packageManager = appContext.packageManager
            val activityManager = appContext.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
            // If the ActivityManager is unavailable, memoryInfo keeps its default availMem of 0,
            // so the event reports 0 MB.
            val memoryInfo = ActivityManager.MemoryInfo().also { activityManager?.getMemoryInfo(it) }
            // Each WebView query is guarded separately; a null or throwing provider gives "",
            // which later becomes "unknown".
            val webViewPackage = runCatching { WebView.getCurrentWebViewPackage()?.packageName.orEmpty() }.getOrDefault("")
            val webViewVersion = runCatching { WebView.getCurrentWebViewPackage()?.versionName.orEmpty() }.getOrDefault("")
            // An empty string means the package is missing or its version could not be read.
            val gmsVersion = packageVersion(packageManager, "com.google.android.gms")
            val appVersion = AppUtils.getVersionName(appContext)
            val inAppBrowserPackage = webViewPackage.ifBlank { "unknown" }
            val inAppBrowserVersion = webViewVersion.ifBlank { "unknown" }
            val chromeVersion = packageVersion(packageManager, "com.android.chrome")
            // Play services count as installed only when a non-blank version name was read, so an
            // installed package with a null versionName reports false.
            val gmsInstalled = gmsVersion.isNotBlank()
            val gmsVersionName = gmsVersion.ifBlank { "unknown" }
            val chromeVersionName = chromeVersion.ifBlank { "unknown" }
            // Falls back to the API level when the release string is blank, for example "34".
            val osVersionName = Build.VERSION.RELEASE.orEmpty().ifBlank { Build.VERSION.SDK_INT.toString() }
            // trim removes the joining space when the manufacturer or the model is empty.
            val deviceModel = "${Build.MANUFACTURER} ${Build.MODEL}".trim().ifBlank { "unknown" }
            // Success needs both a WebView package and a Play services version; a missing Chrome
            // does not affect it.
            val jkCheckStatus = if (webViewPackage.isNotBlank() && gmsInstalled) "success" else "failed"
            SSLogApi.ad.trackEnvironmentCheck(
                appVersion = appVersion,
                webViewPackage = inAppBrowserPackage,
                webViewVersion = inAppBrowserVersion,
                chromeVersion = chromeVersionName,
                googlePlayServicesAvailable = gmsInstalled,
                googlePlayServicesVersion = gmsVersionName,
                androidVersion = osVersionName,
                deviceModel = deviceModel,
                isLowRamDevice = activityManager?.isLowRamDevice == true,
                availableMemoryMb = (memoryInfo.availMem / 1024L / 1024L).coerceAtLeast(0L),
                resultStatus = jkCheckStatus
            )
        }.onFailure { error ->
            error.printStackTrace()
        }
    }

    /**
     * Returns the installed versionName, or "" when the package is not found or any other error
     * occurs.
     */
    private fun packageVersion(packageManager: PackageManager, packageName: String): String {
        return runCatching {
            // API 33 added the PackageInfoFlags overload, so older releases use the deprecated
            // int-flags call.
            val info = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                packageManager.getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(0))
            } else {
                @Suppress("DEPRECATION")
                packageManager.getPackageInfo(packageName, 0)
            }
            // versionName can be null, and it is turned into "".
            info.versionName.orEmpty()
        }.getOrDefault("")
    }

}
