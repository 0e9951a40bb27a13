/*
 * Keeps the app's base config and its country-to-node map in one shared instance, seeded at start
 * from stored preferences or bundled asset files and then refreshed through Firebase Remote
 * Config. start() resolves the initial config and node map, then runs a first fetch with a timeout
 * and registers a live update listener; both paths end in updateInternalConfig. That method
 * applies a config only when its version is higher and sends node JSON through
 * updateCurrentNodeMap. Every node map change passes through updateCurrentNodeMap, which
 * re-applies remembered link UUIDs and notifies two listener lists with different filters. The
 * rest reads currentConfig for ad switches, time quotas kept in preferences, and blocked server
 * ids.
 */
package com.elrinix.linkapi.api

import android.app.Application
import android.content.Context
import android.util.Base64
import com.google.firebase.Firebase
import com.google.firebase.remoteconfig.ConfigUpdate
import com.google.firebase.remoteconfig.ConfigUpdateListener
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigException
import com.google.firebase.remoteconfig.remoteConfig
import com.google.firebase.remoteconfig.remoteConfigSettings
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.elrinix.linkapi.api.data.AdPlacement
import com.elrinix.linkapi.api.data.GoxApiConfigInfo
import com.elrinix.linkapi.api.data.GoxApiNode
import com.elrinix.linkapi.api.data.GoxApiNodeConfig
import com.elrinix.linkapi.api.data.GoxApiNodeUriOverlay
import com.elrinix.linkapi.api.request.GoxApiClient
import com.elrinix.linkapi.api.utils.GoxApiAppUtils
import com.elrinix.linkapi.api.utils.GoxApiCoroutineScope
import com.elrinix.linkapi.api.utils.GoxApiPrefs
import com.elrinix.linkbox.core.GoxBoxConfigGenerator
import com.calrifen.sslog.SSLogApi
import com.calrifen.sslog.model.common.RemoteConfigSource
import com.calrifen.sslog.model.common.ResultStatus
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

class GoxApiRemoteConfig {
    private val gson = Gson()
    private var remoteConfig: FirebaseRemoteConfig? = null
    /**
     * Start time of the latest fetch or activation; trackRemoteConfigResult subtracts it from the
     * current time to report a duration, clamped at zero.
     */
    private var remoteFetchStartedAtMs: Long = 0L

    /**
     * Set to true when a fetch succeeds or a newer config is applied; nothing in this class sets
     * it back to false.
     */
    @Volatile
    var remoteConfigApplied: Boolean = false
        private set

    /** Current Default Config */
    var currentConfig: GoxApiConfigInfo = GoxApiConfigInfo()
        private set

    /** Current Node Config */
    var currentNodeConfig: GoxApiNodeConfig = GoxApiNodeConfig()
        private set

    /** Current Node Config Map */
    var currentNodeMap: Map<String, List<GoxApiNode>>? = null
        private set

    /** Config callback */
    private var configListener: ((Boolean) -> Unit)? = null

    /**
     * Kept from start() so pullNodes and loadAssetNodeMap can read assets later; it stays null
     * until start runs.
     */
    private var application: Application? = null
    /**
     * Copy-on-write lists let listeners be added or removed while updateCurrentNodeMap iterates
     * them, without concurrent modification errors.
     */
    private val nodeMapListeners = CopyOnWriteArrayList<(Map<String, List<GoxApiNode>>) -> Unit>()
    private val remoteNodeListeners = CopyOnWriteArrayList<(Map<String, List<GoxApiNode>>) -> Unit>()

    /** Last link API nodes, used to overlay their VLESS UUIDs on the node map */
    @Volatile
    private var lastApiNodes: List<GoxApiNode> = emptyList()

    companion object {
        const val TAG = "GoxApiRemoteConfig"
        // Config
        private var KEY_REMOTE_CONFIG: String = "goxlocal"
        // These key names are vars so start() can replace them from manifest meta-data; they name
        // both the Remote Config keys and the asset files, read as "<key>.json".
        private var KEY_CONFIG_NODE: String = "goxnodes"

        // Synchronized lazy init creates one instance even if getInstance is called from several
        // threads at once.
        private val _instance: GoxApiRemoteConfig by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            GoxApiRemoteConfig()
        }

        /** Singleton instance */
        @JvmStatic
        fun getInstance(): GoxApiRemoteConfig = _instance
    }

    /** Start remote config monitoring */
    fun start(application: Application, callback: ((Boolean) -> Unit)? = null) {
        try {
            this.application = application
            this.configListener = callback

            // The overrides must be read before any asset read or key lookup below, since all of
            // those use these names.
            GoxApiAppUtils.getApplicationMetaData(application, "remoteconfig")?.let {
                KEY_REMOTE_CONFIG = it
            }
            GoxApiAppUtils.getApplicationMetaData(application, "remotenode")?.let {
                KEY_CONFIG_NODE = it
            }

            // The base URL is applied from the resolved config right away, before the node map is
            // loaded or any fetch starts.
            currentConfig = resolveInitialConfig(application)
            applyPrimaryBaseUrl(currentConfig)

            // Cached node JSON wins. An empty cache, or a cache that fails both parse paths, falls
            // back to the bundled node asset.
            val nodeMap = GoxApiPrefs.getInstance().pfSSNodeConfig.let { json ->
                if (json.isEmpty()) {
                    loadNodesFromAssets(application)
                } else {
                    parseNodeMap(json) ?: loadNodesFromAssets(application)
                }
            }
            // The "startup" source passes every filter, so both listener lists are notified when
            // the map is non-null.
            updateCurrentNodeMap(nodeMap, source = "startup")
            startRemoteConfig()
        } catch (e: Throwable) {
            // Any failure during startup reports false to the callback.
            e.printStackTrace()
            dispatchConfigListener(false)
        }
    }

    /**
     * Register for [currentNodeMap] updates from sources other than remote config and UUID overlay.
     * Invoked immediately if [currentNodeMap] is non-empty.
     */
    fun addNodeMapListener(listener: (Map<String, List<GoxApiNode>>) -> Unit) {
        // Late subscribers get the current map at once instead of waiting for the next update; an
        // empty map is not delivered.
        nodeMapListeners.add(listener)
        currentNodeMap?.takeIf { it.isNotEmpty() }?.let { listener(it) }
    }

    fun removeNodeMapListener(listener: (Map<String, List<GoxApiNode>>) -> Unit) {
        nodeMapListeners.remove(listener)
    }

    /** Register for every [currentNodeMap] update; invoked immediately if it is non-empty */
    fun addRemoteNodeListener(listener: (Map<String, List<GoxApiNode>>) -> Unit) {
        remoteNodeListeners.add(listener)
        currentNodeMap?.takeIf { it.isNotEmpty() }?.let { listener(it) }
    }

    fun removeRemoteNodeListener(listener: (Map<String, List<GoxApiNode>>) -> Unit) {
        remoteNodeListeners.remove(listener)
    }

    /** Load the node map bundled in assets */
    fun loadAssetNodeMap(): Map<String, List<GoxApiNode>>? {
        // Falls back to GoxApiCoreApp.instance when start() has not run; runCatching absorbs a
        // failed lookup, and null is returned if neither is available.
        val app = application ?: runCatching { GoxApiCoreApp.instance }.getOrNull() ?: return null
        return loadNodesFromAssets(app)
    }

    /** Return all nodes, loading them from cache or assets if needed */
    suspend fun pullNodes(): List<GoxApiNode> {
        // Reloads only when no map or an empty map is held. With no application and an empty
        // cache, the map becomes null and an empty list is returned.
        if (currentNodeMap.isNullOrEmpty()) {
            val app = application
            val nodeMap = GoxApiPrefs.getInstance().pfSSNodeConfig.let { json ->
                if (json.isEmpty()) {
                    app?.let { loadNodesFromAssets(it) }
                } else {
                    parseNodeMap(json) ?: app?.let { loadNodesFromAssets(it) }
                }
            }
            updateCurrentNodeMap(nodeMap, source = "pull_nodes")
        }
        // Flattens all countries into one list, so node order follows the map's iteration order.
        return currentNodeMap?.values?.flatten() ?: emptyList()
    }

    /**
     * A missing asset or a read error returns null, which updateCurrentNodeMap stores as no map.
     */
    private fun loadNodesFromAssets(context: Context): Map<String, List<GoxApiNode>>? = try {
        val json = context.assets.open("$KEY_CONFIG_NODE.json").bufferedReader().use { it.readText() }
        parseNodeMap(json)
    } catch (e: Exception) {
        e.printStackTrace()
        null
    }

    /** Initialize and sync with Firebase */
    private fun startRemoteConfig() {
        try {
            remoteConfig = Firebase.remoteConfig
            // Within an hour of the last successful fetch, Firebase serves cached values instead
            // of contacting the server.
            val configSettings = remoteConfigSettings {
                // fetch at most once per hour
                minimumFetchIntervalInSeconds = 3600
            }
            remoteConfig?.apply {
                setConfigSettingsAsync(configSettings)

                // Reacts only when one of the two watched keys changed, then activates the new
                // values and applies them.
                addOnConfigUpdateListener(object : ConfigUpdateListener {
                    override fun onUpdate(configUpdate: ConfigUpdate) {
                        if (configUpdate.updatedKeys.contains(KEY_REMOTE_CONFIG) || configUpdate.updatedKeys.contains(KEY_CONFIG_NODE)) {
                            // Reset so the tracked duration covers this activation rather than the
                            // startup fetch.
                            remoteFetchStartedAtMs = System.currentTimeMillis()
                            remoteConfig?.activate()?.addOnCompleteListener { task ->
                                if (task.isSuccessful) {
                                    val applied = updateInternalConfig()
                                    trackRemoteConfigResult(fetchResult = ResultStatus.SUCCESS, applyResult = if (applied) ResultStatus.SUCCESS else ResultStatus.SKIPPED)
                                } else {
                                    trackRemoteConfigResult(fetchResult = ResultStatus.FAILED, applyResult = ResultStatus.FAILED, errorCode = "activate_failed")
                                }
                            }
                        }
                    }

                    override fun onError(error: FirebaseRemoteConfigException) {
                        // Listener errors are logged with the exception code; the config callback
                        // is not invoked here.
                        trackRemoteConfigResult(fetchResult = ResultStatus.FAILED, applyResult = ResultStatus.SKIPPED, errorCode = error.code.toString())
                    }
                })
                // record when the initial fetch starts
                remoteFetchStartedAtMs = System.currentTimeMillis()
                // The fetch runs in the background, and result handling switches to Main so state
                // changes and the callback run on the main thread.
                GoxApiCoroutineScope.runOnBackground {
                    val fetched = fetchWithTimeout()
                    withContext(Dispatchers.Main) {
                        if (fetched) {
                            val applied = updateInternalConfig()
                            trackRemoteConfigResult(fetchResult = ResultStatus.SUCCESS, applyResult = if (applied) ResultStatus.SUCCESS else ResultStatus.SKIPPED)
                        } else {
                            trackRemoteConfigResult(fetchResult = ResultStatus.FAILED, applyResult = ResultStatus.SKIPPED, errorCode = "fetch_failed")
                            // On failure the callback gets false here; on success
                            // updateInternalConfig dispatches it.
                            dispatchConfigListener(false)
                        }
                    }
                }
            } ?: dispatchConfigListener(false)
        } catch (e: Throwable) {
            e.printStackTrace()
            dispatchConfigListener(false)
        }
    }

    /** Fetch and activate from Firebase; false on failure or timeout */
    internal suspend fun fetchWithTimeout(timeoutMillis: Long = 4000L): Boolean {
        val result = withTimeoutOrNull(timeoutMillis) {
            suspendCancellableCoroutine { continuation ->
                val task = remoteConfig?.fetchAndActivate()

                // The isActive check skips resuming once the timeout has cancelled the coroutine;
                // a null task resumes with false at once.
                task?.addOnCompleteListener { fetchTask ->
                    if (continuation.isActive) continuation.resume(fetchTask.isSuccessful)
                } ?: continuation.resume(false)
            }
        }
        // A timeout gives null, mapped to false. With the default 4000 ms, a task that finishes
        // after 4 s yields false even if it succeeds later.
        return result ?: false
    }

    /** Update all internal configurations */
    private fun updateInternalConfig(): Boolean {
        // Only the base config result sets updated; node JSON is still applied but does not change
        // the return value or the callback flag.
        var updated = false
        try {
            // Empty values are skipped, leaving the current config in place.
            remoteConfig?.getString(KEY_REMOTE_CONFIG)?.takeIf { it.isNotEmpty() }?.let { json ->
                updated = updateAndSaveConfig(KEY_REMOTE_CONFIG, json)
            }
            remoteConfig?.getString(KEY_CONFIG_NODE)?.takeIf { it.isNotEmpty() }?.let { json ->
                updateAndSaveConfig(KEY_CONFIG_NODE, json)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        if (updated) {
            remoteConfigApplied = true
        }
        // Runs after every apply attempt, so the callback can fire several times: once for the
        // first fetch and again for each live update.
        dispatchConfigListener(updated)
        return updated
    }

    /** Base fetch/apply result — remoteConfigApplied is not node map readiness */
    private fun trackRemoteConfigResult(
        fetchResult: ResultStatus,
        applyResult: ResultStatus,
        errorCode: String? = null
    ) {
        // A successful fetch alone sets the flag, even when the apply step is SKIPPED because the
        // version was not newer.
        if (fetchResult == ResultStatus.SUCCESS) remoteConfigApplied = true
        SSLogApi.basic.trackRemoteConfigResult(
            currentConfig.version.toString(),
            RemoteConfigSource.REMOTE,
            fetchResult,
            applyResult,
            (System.currentTimeMillis() - remoteFetchStartedAtMs).coerceAtLeast(0L),
            errorCode
        )
    }

    /**
     * Does nothing when start() was given no callback.
     */
    private fun dispatchConfigListener(updated: Boolean) {
        configListener?.invoke(updated)
    }

    /**
     * Compare versions and update the in-memory config
     * @param key Config key
     * @param newJson Config json data
     * @return Has it been refreshed?
     */
    internal fun updateAndSaveConfig(key: String, newJson: String): Boolean {
        try {
            if (key == KEY_REMOTE_CONFIG) {
                val newConfig = gson.fromJson(newJson, GoxApiConfigInfo::class.java)
                // The check is strictly greater. With stored version 5 and remote version 5,
                // nothing changes and false is returned; only an accepted config is saved.
                if (newConfig.version > currentConfig.version) {
                    GoxApiPrefs.getInstance().pfSourceConfig = newJson
                    currentConfig = newConfig
                    applyPrimaryBaseUrl(newConfig)
                    return true
                }
            } else if (key == KEY_CONFIG_NODE) {
                // Node JSON is saved and applied without a version check. JSON that fails to parse
                // gives a null map, which clears currentNodeMap while the raw JSON is still saved.
                updateCurrentNodeMap(parseNodeMap(newJson), newJson, source = "remote_config")
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return false
    }

    fun updateCurrentNodeMap(
        nodeMap: Map<String, List<GoxApiNode>>?,
        persistJson: String? = null,
        source: String = "unknown"
    ) {
        // link API sources never replace the node map
        if (source.contains("api")) {
            // Any source whose name contains "api" is dropped before anything is saved or anyone
            // is notified.
            return
        }
        if (persistJson != null) {
            GoxApiPrefs.getInstance().pfSSNodeConfig = persistJson
        }
        // resolveNodeMap re-applies the remembered link UUIDs before the map is published.
        val resolvedMap = resolveNodeMap(nodeMap, source)
        currentNodeMap = resolvedMap
        // currentNodeConfig mirrors currentNodeMap and is reset to an empty config when the map is
        // null.
        currentNodeConfig = if (resolvedMap == null) GoxApiNodeConfig() else GoxApiNodeConfig(countries = resolvedMap)
        // Listeners are never told about a null map. runCatching contains a throwing listener, so
        // the others still run.
        resolvedMap?.let { map ->
            remoteNodeListeners.forEach { runCatching { it(map) } }
            // nodeMapListeners skip remote and overlay changes; remoteNodeListeners get every
            // update.
            if (source != "remote_config" && source != "uuid_overlay") {
                nodeMapListeners.forEach { runCatching { it(map) } }
            }
        }
    }

    /**
     * Remember link VLESS UUIDs and overlay them on [currentNodeMap].
     * Only updates when the node URIs actually change.
     */
    fun overlayLocalVlessUuids(apiNodes: List<GoxApiNode>) {
        // An empty list is ignored and keeps the UUIDs remembered earlier.
        if (apiNodes.isEmpty()) return
        // Saved before the null check, so a map loaded later still gets the overlay through
        // resolveNodeMap.
        lastApiNodes = apiNodes
        val base = currentNodeMap ?: return
        val merged = GoxApiNodeUriOverlay.overlayMap(base, apiNodes)
        // An overlay that changes no URI returns early, so listeners are not notified.
        if (!GoxApiNodeUriOverlay.hasUriChanges(base, merged)) return
        updateCurrentNodeMap(merged, source = "uuid_overlay")
    }

    /** Re-apply last link VLESS UUIDs after remote/asset refresh */
    private fun resolveNodeMap(
        nodeMap: Map<String, List<GoxApiNode>>?,
        source: String
    ): Map<String, List<GoxApiNode>>? {
        // Maps from "uuid_overlay" are already merged, so they pass through; with no remembered
        // nodes there is nothing to overlay.
        if (nodeMap == null || source == "uuid_overlay" || lastApiNodes.isEmpty()) return nodeMap
        val merged = GoxApiNodeUriOverlay.overlayMap(nodeMap, lastApiNodes)
        return if (GoxApiNodeUriOverlay.hasUriChanges(nodeMap, merged)) merged else nodeMap
    }

    /**
     * Parse node map: decrypt the Base64 vault payload into a [GoxApiNodeConfig] first,
     * then fall back to a plain country → nodes JSON map.
     */
    private fun parseNodeMap(json: String): Map<String, List<GoxApiNode>>? {
        return try {
            // A decode failure yields an empty string. Gson then returns null, and reading
            // countries throws, which sends control to the plain-map fallback.
            val decrypted = decodeNodeAssetPayload(json)
            gson.fromJson(decrypted, GoxApiNodeConfig::class.java).countries
        } catch (e: Throwable) {
            e.printStackTrace()
            try {
                val type = object : TypeToken<Map<String, List<GoxApiNode>>>() {}.type
                // The fallback parses the raw input, not the decoded text, as a plain
                // country-to-nodes map.
                gson.fromJson<Map<String, List<GoxApiNode>>>(json, type)
            } catch (e2: Throwable) {
                e2.printStackTrace()
                null
            }
        }
    }

    private fun decodeNodeAssetPayload(raw: String): String {
        val payload = raw.trim()
        return runCatching {
            // Decodes with the NO_PADDING flag, then passes the bytes to the vault decrypter; any
            // failure becomes an empty string.
            val decoded = Base64.decode(payload, Base64.NO_PADDING)
            GoxBoxConfigGenerator.decryptVaultConfig(decoded).trim()
        }.getOrNull() ?: ""
    }

    /** Prefer the stored config unless the bundled asset has a newer version. */
    private fun resolveInitialConfig(application: Application): GoxApiConfigInfo {
        val assetJson = readConfigAsset(application)
        val assetConfig = parseConfig(assetJson) ?: GoxApiConfigInfo()
        val storedJson = GoxApiPrefs.getInstance().pfSourceConfig
        // With no stored JSON, the asset config is returned and nothing is saved.
        if (storedJson.isEmpty()) {
            return assetConfig
        }
        val storedConfig = parseConfig(storedJson)
        // With stored version 3 and asset version 4, the asset wins and is saved; with 4 and 4,
        // the stored config is kept. Stored JSON that cannot be parsed also yields to the asset.
        if (storedConfig == null || assetConfig.version > storedConfig.version) {
            // A missing asset is never written over the stored JSON, although its default config
            // is still returned.
            if (!assetJson.isNullOrEmpty()) {
                GoxApiPrefs.getInstance().pfSourceConfig = assetJson
            }
            return assetConfig
        }
        return storedConfig
    }

    private fun readConfigAsset(context: Context): String? {
        return try {
            context.assets.open("$KEY_REMOTE_CONFIG.json").bufferedReader().use { it.readText() }
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    private fun parseConfig(json: String?): GoxApiConfigInfo? {
        if (json.isNullOrEmpty()) {
            return null
        }
        return try {
            gson.fromJson(json, GoxApiConfigInfo::class.java)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    private fun applyPrimaryBaseUrl(config: GoxApiConfigInfo) {
        GoxApiClient.applyPrimaryBaseUrl(config.defaultUrl)
    }

    private fun sceneSummary(config: GoxApiConfigInfo): String {
        val scenes = config.scenes.orEmpty()
        return "enable=${config.enable} scenes=[${scenes.joinToString { "${it.scene}:${it.enable}" }}]"
    }

    /** Check if the ad switch activates */
    fun isAdPlacementEnabled(placement: AdPlacement): Boolean {
        return currentConfig.isAdPlacementEnabled(placement)
    }

    /** One-time ad reward duration (seconds); remote [addOneTime] or default 600s. */
    fun provideAddOneTimeSeconds(): Int {
        val remote = currentConfig.addOneTime
        // A zero or negative remote value falls back to 600 s, so provideAddOneTimeMs then returns
        // 600000.
        return if (remote > 0) remote else 600
    }

    fun provideAddOneTimeMs(): Long =
        provideAddOneTimeSeconds() * 1_000L

    /** Add one-time reward duration (ms). */
    fun addRewardExtraMs(extraMs: Long) {
        if (extraMs <= 0L) return
        // Adds to the remaining balance, or to the full quota if none is stored; for example,
        // 120000 ms left plus 600000 gives 720000.
        saveRemainTime(provideUseTime() + extraMs)
    }

    /** Server quota from remote [availableTime] (seconds → ms). */
    fun provideAvailableTimeMs(): Long =
        currentConfig.availableTime.coerceAtLeast(0).toLong() * 1_000L

    /** Reset remaining balance to the server quota. */
    fun resetRemainToAvailableTime(): Long {
        // Overwrites any stored balance, including reward extras already added.
        val availableMs = provideAvailableTimeMs()
        saveRemainTime(availableMs)
        return availableMs
    }

    /** Drop reward extras by resetting remaining balance to the server quota. */
    fun clearRewardExtra() {
        resetRemainToAvailableTime()
    }

    /** Save remaining quota (ms). */
    fun saveRemainTime(remainMs: Long) {
        runCatching {
            // Negative values are stored as 0.
            GoxApiPrefs.getInstance().pfRemainTimeMs = remainMs.coerceAtLeast(0L)
        }.onFailure { it.printStackTrace() }
    }

    /** Remaining quota (ms); defaults to [provideAvailableTimeMs] on first launch. */
    fun provideUseTime(): Long {
        // A read failure gives -1, and any negative value falls back to the full server quota.
        val stored = runCatching { GoxApiPrefs.getInstance().pfRemainTimeMs }.getOrDefault(-1L)
        return if (stored >= 0L) stored else provideAvailableTimeMs()
    }

    /**
     * A new set is built on each call, so it reflects the current config.
     */
    fun blockedServerIds(): Set<Int> = currentConfig.blockServerIds.toHashSet()

    fun isServerBlocked(serverId: Int): Boolean {
        // Ids of zero or below are never treated as blocked.
        if (serverId <= 0) return false
        return blockedServerIds().contains(serverId)
    }

    fun filterUnblockedNodes(nodes: List<GoxApiNode>): List<GoxApiNode> {
        val blocked = blockedServerIds()
        // When nothing is blocked, the same list instance is returned; otherwise a new filtered
        // list is returned.
        if (blocked.isEmpty()) return nodes
        return nodes.filter { it.id !in blocked }
    }
}
