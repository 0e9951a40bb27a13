/*
 * Fetches node maps, logs in and sends reports to a backend. Login and node queries try a primary
 * service and then a backup service, and node queries add a functions call as a last tier.
 * Analytics reports go into a queue stored in shared preferences: callers enqueue under a mutex,
 * then one flush job drains the queue in batches while the network is validated and a user is
 * logged in, deleting only entries whose send succeeded. Node maps are also cached per token and
 * exposed as a flow with a five-minute expiry, while the other node reports are sent directly
 * without queuing.
 */
package com.elrinix.linkapi.api.request

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.reflect.TypeToken
import com.elrinix.linkapi.api.GoxApiCoreApp
import com.elrinix.linkapi.api.GoxApiRemoteConfig
import com.elrinix.linkapi.api.data.GoxApiNode
import com.elrinix.linkapi.api.request.bean.GoxApiLoginByIdRequest
import com.elrinix.linkapi.api.request.bean.GoxApiNodeReport
import com.elrinix.linkapi.api.request.bean.GoxApiReportMetadata
import com.elrinix.linkapi.api.request.bean.GoxApiUserInfo
import com.elrinix.linkapi.api.request.bean.ReportNodeReq
import com.elrinix.linkapi.api.request.bean.UserDefault
import com.elrinix.linkapi.api.request.functions.GoxApiFunctionNames
import com.elrinix.linkapi.api.request.functions.GoxApiFunctionsClient
import com.elrinix.linkapi.common.cache.DataState
import com.elrinix.linkapi.common.cache.FlowCache
import com.elrinix.linkapi.common.cache.TimeCacheStrategy
import com.calrifen.sslog.SSLogApi
import com.calrifen.sslog.model.vpn.VpnConfigScope
import com.calrifen.sslog.model.vpn.VpnConfigSource
import com.calrifen.sslog.model.vpn.VpnConfigStage
import com.calrifen.sslog.model.vpn.VpnResultStatus
import java.lang.reflect.Type
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class GoxApiRepository {

    companion object {
        private const val PREFS_NAME = "pending_analytics"
        private const val KEY_QUEUE = "queue_json"
        /**
         * Cap on stored entries; when an enqueue pushes the queue past it, the oldest entries are
         * dropped, so 201 entries become the newest 200.
         */
        private const val MAX_QUEUE_SIZE = 200
        /**
         * Number of queued entries sent in one batchReport call.
         */
        private const val BATCH_SIZE = 20

        private val gson = Gson()
        /**
         * Guards every read-modify-write of the stored queue and the flushing flag, so a
         * concurrent enqueue and flush cannot overwrite each other's saved list.
         */
        private val queueMutex = Mutex()

        /**
         * Set and cleared only under queueMutex; keeps a second tryFlushPendingAnalytics call from
         * draining the queue at the same time.
         */
        @Volatile
        private var flushing = false

        /**
         * SupervisorJob keeps one failing flush job from cancelling the scope for later flushes.
         */
        private val flushScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

        /**
         * Checked by scheduleFlush so that a second loop is not started while one is still active.
         */
        @Volatile
        private var flushJob: Job? = null

        /**
         * Full generic type for the node map, so Gson builds nested GoxApiNode lists instead of
         * generic maps when the cache reads it.
         */
        private val nodeMapType: Type =
            object : TypeToken<Map<String, List<GoxApiNode>>>() {}.type

        private fun nodeCacheKey(token: String): String = "node_$token"

        private fun prefs(): SharedPreferences =
            GoxApiCoreApp.instance.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

        /**
         * Callers must hold queueMutex. A missing, blank or unparsable stored value yields an
         * empty list, so the next save replaces a corrupt store.
         */
        private fun loadQueueLocked(): MutableList<PendingAnalytics> {
            val json = prefs().getString(KEY_QUEUE, null).orEmpty()
            if (json.isBlank()) return mutableListOf()
            return try {
                val type = object : TypeToken<List<PendingAnalytics>>() {}.type
                gson.fromJson<List<PendingAnalytics>>(json, type)?.toMutableList() ?: mutableListOf()
            } catch (_: Throwable) {
                mutableListOf()
            }
        }

        /**
         * Write errors are swallowed, so the stored queue keeps its previous contents and the
         * caller's change is lost without notice.
         */
        private fun saveQueueLocked(queue: List<PendingAnalytics>) {
            try {
                prefs().edit { putString(KEY_QUEUE, gson.toJson(queue)) }
            } catch (_: Throwable) {
                // ignore persistence errors
            }
        }

        private suspend fun enqueuePendingAnalytics(
            userDefault: UserDefault,
            nodeReport: GoxApiNodeReport?
        ) {
            queueMutex.withLock {
                val queue = loadQueueLocked()
                queue.add(PendingAnalytics(userDefault, nodeReport))
                val trimmed = if (queue.size > MAX_QUEUE_SIZE) queue.takeLast(MAX_QUEUE_SIZE) else queue
                saveQueueLocked(trimmed)
            }
        }

        /**
         * Reads the size under the lock; any throwable yields null instead of propagating.
         */
        suspend fun pendingAnalyticsQueueSize(): Int? = try {
            queueMutex.withLock { loadQueueLocked().size }
        } catch (_: Throwable) {
            null
        }

        /**
         * If a flush job is still active, the call is ignored, delay included. Otherwise a job
         * waits delayMs and then makes at most eight passes one second apart, stopping once the
         * queue is empty. A pass that sends nothing still counts, whether offline, with no user or
         * after a failed request. Under a lasting failure the job therefore ends after about eight
         * seconds and the entries wait for the next schedule.
         */
        fun scheduleFlush(delayMs: Long = 0L) {
            val current = flushJob
            if (current != null && current.isActive) return
            flushJob = flushScope.launch {
                if (delayMs > 0) delay(delayMs)
                repeat(8) {
                    if (!isActive) return@launch
                    val hasPending = queueMutex.withLock { loadQueueLocked().isNotEmpty() }
                    if (!hasPending) return@launch
                    tryFlushPendingAnalytics()
                    delay(1000)
                }
            }
        }

        /**
         * Returns without touching the queue unless the network is connected, has internet
         * capability and is validated, and a user is logged in.
         */
        suspend fun tryFlushPendingAnalytics() {
            val network = GoxApiNetworkManager.instance.getCurrentNetworkState()
            if (!network.connected || !network.hasInternetCapability || !network.validated) return
            if (GoxApiCoreApp.userInfo == null) return

            // The return inside withLock leaves the whole function, so a caller that finds a flush
            // running does nothing.
            queueMutex.withLock {
                if (flushing) return
                flushing = true
            }

            try {
                while (true) {
                    // The queue is reloaded every round, and its head is taken as the batch.
                    val batch = queueMutex.withLock {
                        loadQueueLocked().take(BATCH_SIZE)
                    }
                    if (batch.isEmpty()) break

                    val userDefaults = batch.map { it.userDefault }
                    // Entries without a node report add only their userDefault, so the two lists
                    // can differ in length.
                    val nodeReports = batch.mapNotNull { it.nodeReport }

                    // A thrown error becomes an Exception result, so any non-Success result ends
                    // the loop and leaves the batch queued for a later flush.
                    val sendResult = try {
                        GoxApiClient.rocketService.batchReport(
                            GoxApiCoreApp.userInfo!!.auth_data,
                            ReportNodeReq(nodeReports, GoxApiReportMetadata(true), userDefaults)
                        )
                    } catch (t: Throwable) {
                        NetworkResult.Exception(t)
                    }

                    if (sendResult !is NetworkResult.Success) break

                    queueMutex.withLock {
                        val queue = loadQueueLocked()
                        // Removes the sent entries from the freshly loaded queue, so entries
                        // appended while the request was in flight are kept for the next round,
                        // even when the cap trimmed sent ones from the head meanwhile.
                        val remaining = queue.toMutableList().apply { batch.forEach { remove(it) } }
                        saveQueueLocked(remaining)
                    }
                }
            } finally {
                // Cleared in finally, so an exception or cancellation cannot leave flushing stuck
                // at true.
                queueMutex.withLock { flushing = false }
            }
        }
    }

    /**
     * Data-class equality is what lets the flush remove sent entries from a freshly loaded queue;
     * Gson stores instances as JSON.
     */
    private data class PendingAnalytics(
        val userDefault: UserDefault,
        val nodeReport: GoxApiNodeReport? = null
    )

    private val api: GoxApiNetworkService = GoxApiClient.rocketService

    private val backupApi: GoxApiNetworkService = GoxApiClient.rocketBackupService

    /**
     * The same request object goes to the backup service when recoverWithApi allows a fallback.
     */
    suspend fun login(aId: String, metadata: GoxApiReportMetadata): NetworkResult<GoxApiUserInfo> {
        val request = GoxApiLoginByIdRequest(aId, metadata)
        return recoverWithApi(api.loginByAid(request)) {
            backupApi.loginByAid(request)
        }
    }


    /**
     * Uses three tiers: primary service, backup service, then the functions call. Each later tier
     * runs only when the previous result is an Exception or a Failure that canFallback accepts.
     * Whichever tier produced the final result, it is tracked with the time elapsed since
     * startedAtMs, which also builds the trace id.
     */
    suspend fun queryNode(token: String): NetworkResult<Map<String, List<GoxApiNode>>> {
        val startedAtMs = System.currentTimeMillis()
        val traceId = "vpn_cfg_backend_$startedAtMs"
        val appId = GoxApiCoreApp.instance.packageName

        val primaryResult = api.getCountryRoutes(token, appId!!)
        val fallbackResult = recoverWithApi(primaryResult) {
            backupApi.getCountryRoutes(token, appId!!)
        }

        val result = recoverWithFunctions(fallbackResult) {
            queryNodeWithFunctions(token)
        }

        trackNodeConfigFetch(
            traceId = traceId,
            startedAtMs = startedAtMs,
            result = result
        )

        return result
    }


    /**
     * Reads the same per-token key that getNodeFlow and saveCachedNodeMap use.
     */
    fun getCachedNodeMap(token: String): Map<String, List<GoxApiNode>>? {
        return GoxApiCoreApp.cacheManager.get(nodeCacheKey(token), nodeMapType)
    }

    fun saveCachedNodeMap(token: String, data: Map<String, List<GoxApiNode>>) {
        // An empty map is not saved, so an empty result cannot replace a cached map.
        if (data.isEmpty()) return
        GoxApiCoreApp.cacheManager.save(nodeCacheKey(token), data)
    }

    /**
     * The expiry is 300000 ms, five minutes; the loader turns any non-success into an empty map
     * rather than an error.
     */
    fun getNodeFlow(token: String): Flow<DataState<Map<String, List<GoxApiNode>>>> = FlowCache.instance.build(
        key = nodeCacheKey(token),
        type = nodeMapType,
        manager = GoxApiCoreApp.cacheManager,
        // 缓存过期时间（毫秒）
        strategy = TimeCacheStrategy(300000L)
    ) {
        when (val result = queryNode(token)) {
            is NetworkResult.Success -> result.data
            is NetworkResult.Failure -> emptyMap()
            is NetworkResult.Exception -> emptyMap()
        }
    }

    private fun trackNodeConfigFetch(
        traceId: String,
        startedAtMs: Long,
        result: NetworkResult<Map<String, List<GoxApiNode>>>
    ) {
        val status = when (result) {
            is NetworkResult.Success -> VpnResultStatus.SUCCESS
            is NetworkResult.Failure -> VpnResultStatus.FAILED
            is NetworkResult.Exception -> VpnResultStatus.FAILED
        }
        // Examples: Failure with code 404 gives "http_404", Failure with code 0 gives its msg, and
        // an Exception gives the class simple name such as SocketTimeoutException.
        val errorCode = when (result) {
            is NetworkResult.Success -> null
            is NetworkResult.Failure -> result.code.takeIf { it != 0 }?.let { "http_${it}" } ?: result.msg
            is NetworkResult.Exception -> result.e.javaClass.simpleName
        }
        // runCatching turns a failing remote-config read into a null version instead of aborting
        // the tracking call.
        val configVersion = runCatching {
            GoxApiRemoteConfig.getInstance().currentConfig.version.toString()
        }.getOrNull()
        // The duration is clamped at zero in case the clock moved backwards during the fetch.
        SSLogApi.vpn.trackConfigFetchResult(
            vpnSessionId = SSLogApi.vpn.currentSession?.vpnSessionId,
            requestTraceId = traceId,
            configVersion = configVersion,
            configSource = VpnConfigSource.BACKEND_API,
            configStage = VpnConfigStage.FETCH,
            configScope = VpnConfigScope.VPN_NODES,
            isFinalConfig = false,
            resultStatus = status,
            durationMs = (System.currentTimeMillis() - startedAtMs).coerceAtLeast(0L),
            errorCode = errorCode
        )
    }

    /**
     * A successful payload is decoded into a node map; Failure and Exception results are returned
     * unchanged.
     */
    private suspend fun queryNodeWithFunctions(token: String): NetworkResult<Map<String, List<GoxApiNode>>> {
        return when (val raw = GoxApiFunctionsClient.callRaw(GoxApiFunctionNames.GET_CLIENT_SUBSCRIPTION_JSON, ClientSubscriptionJson(token))) {
            is NetworkResult.Success -> decodeNodeMap(raw.data)
            is NetworkResult.Failure -> raw
            is NetworkResult.Exception -> raw
        }
    }

    /**
     * 上报日志分析数据
     */
    suspend fun reportLogAnalytics(userDefault: UserDefault, nodeReport: GoxApiNodeReport? = null) {
        // The report is stored before any send, so it outlives a failed request and waits for a
        // later flush.
        enqueuePendingAnalytics(userDefault, nodeReport)
        // Sending waits 1.5 s; if a flush job is already active, no new job starts, but the active
        // loop reloads the queue on each pass.
        scheduleFlush(1500L)
    }

    /**
     * 上报节点连通性/测速结果
     * @param nodes 要上报的节点列表
     * @param suc 100 进入成功列表，0 进入失败列表，为 null 时使用节点的 msState
     * @param errorMsg 上报给服务器的报错信息
     */
    suspend fun reportNodeSelectionData(nodes: List<GoxApiNode>, suc: Int? = 100, errorMsg: String? = "") {
        val list = mutableListOf<GoxApiNodeReport>()
        val metadata = GoxApiReportMetadata(true)
        for (item in nodes) {
            // The status value is suc, or the node's msState when suc is null.
            val itemReport = GoxApiNodeReport(
                item.id,
                item.delay,
                suc ?: item.msState
            )
            // Only suc == 0 marks the report failed and attaches the error text, trimmed and cut
            // to its first 64 characters.
            if (suc != null && suc == 0) {
                itemReport.status = "failed"
                if (errorMsg != null) {
                    itemReport.error_code = errorMsg.trim().take(64)
                }
            }
            list += itemReport
        }

        // Sent directly, without the queue; with no user an empty auth string is sent, and the
        // result is ignored.
        api.batchReport(
            GoxApiCoreApp.userInfo?.auth_data ?: "",
            ReportNodeReq(
                reports = list,
                metadata = metadata
            )
        )
    }

    /**
     * 上报首次连接探测失败节点反馈，不触发业务放行。
     */
    suspend fun reportConnectFailFeedback(node: GoxApiNode, errorMsg: String) {
        // A non-positive id is replaced by the fixed id shown.
        val nodeId = if (node.id > 0) node.id else 47
        val itemReport = GoxApiNodeReport(nodeId, node.delay, 0).apply {
            status = "failed"
            probe_stage = "post_connect_probe"
            error_code = errorMsg.trim().take(64)
        }
        api.batchReport(
            GoxApiCoreApp.userInfo?.auth_data ?: "",
            ReportNodeReq(
                reports = listOf(itemReport),
                metadata = GoxApiReportMetadata(true)
            )
        )
    }

    /**
     * 上报单节点连接结果
     * @param report 节点连接结果数据
     */
    suspend fun reportConnectionResult(report: GoxApiNodeReport) {
        // Unlike the other direct reports, this returns without sending when there is no user or
        // the auth data is blank.
        val authData = GoxApiCoreApp.userInfo?.auth_data?.takeIf { it.isNotBlank() } ?: return
        api.batchReport(
            authData,
            ReportNodeReq(
                reports = listOf(report),
                metadata = GoxApiReportMetadata(true)
            )
        )
    }

    /**
     * Exceptions always fall back; a Failure falls back only when canFallback accepts its code.
     */
    private suspend fun <T> recoverWithApi(
        result: NetworkResult<T>,
        fallback: suspend () -> NetworkResult<T>
    ): NetworkResult<T> {
        return when (result) {
            is NetworkResult.Success -> result
            is NetworkResult.Failure -> if (canFallback(result)) fallback() else result
            is NetworkResult.Exception -> fallback()
        }
    }

    /**
     * Examples: 404 returns the failure as is, while 503, 0 or the token-error code move on to the
     * next tier.
     */
    private fun canFallback(failure: NetworkResult.Failure): Boolean {
        return failure.code == ResponseCode.TOKEN_ERROR.code ||
            failure.code >= 500 ||
            failure.code <= 0
    }

    /**
     * Applies the recoverWithApi rule to the functions tier in queryNode.
     */
    private suspend fun <T> recoverWithFunctions(
        result: NetworkResult<T>,
        fallback: suspend () -> NetworkResult<T>
    ): NetworkResult<T> {
        return when (result) {
            is NetworkResult.Success -> result
            is NetworkResult.Failure -> if (canFallback(result)) fallback() else result
            is NetworkResult.Exception -> fallback()
        }
    }

    /**
     * Any extraction or parse error comes back as an Exception result rather than being thrown.
     */
    private fun decodeNodeMap(payload: JsonElement): NetworkResult<Map<String, List<GoxApiNode>>> {
        return try {
            val nodeJson = extractNodePayload(payload)
            val type = object : TypeToken<Map<String, List<GoxApiNode>>>() {}.type
            NetworkResult.Success(Gson().fromJson<Map<String, List<GoxApiNode>>>(nodeJson, type))
        } catch (t: Throwable) {
            NetworkResult.Exception(t)
        }
    }

    private fun extractNodePayload(payload: JsonElement): JsonElement {
        return extractPayload(payload, "data", "json", "subscription", "content")
    }

    /**
     * When the payload is an object holding one of the candidate fields, the first candidate in
     * listed order wins: with both "json" and "data" present, "data" is used. In every other case
     * the payload is returned unchanged.
     */
    private fun extractPayload(payload: JsonElement, vararg candidates: String): JsonElement {
        val objectPayload = GoxApiFunctionsClient.decodeJsonObject(payload) ?: return payload
        val field = candidates.firstOrNull { objectPayload.has(it) } ?: return payload
        return GoxApiFunctionsClient.toJsonElement(objectPayload.get(field))
    }

    /**
     * Request body for the functions call that returns the subscription JSON.
     */
    private data class ClientSubscriptionJson(
        val token: String
    )
}
