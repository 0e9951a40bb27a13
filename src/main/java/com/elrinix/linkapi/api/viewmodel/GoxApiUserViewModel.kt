/*
 * Android ViewModel that tracks the user's login, the node lists and the selected VPN node, and
 * exposes each to the UI as a flow or channel. To log in, queryUserInfo either restores a cached
 * user record or waits for a validated network and calls repository.login, retrying once;
 * getUserInfoSuc then stores the user and pushes it to userState. Node lists come from the
 * remote-config listener, queryNodes and queryNodeFlow. API lists go through publishApiNodes,
 * which records latestApiNodes and overlays their credentials onto the active node. The selected
 * node is held in currentVpnNode, GoxApiCoreApp.localNode and the prefNode preference, which
 * rememberVpnNode and clearVpnNode update together.
 */
package com.elrinix.linkapi.api.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.elrinix.linkapi.api.GoxApiCoreApp
import com.elrinix.linkapi.api.GoxApiIpManager
import com.elrinix.linkapi.api.GoxApiRemoteConfig
import com.elrinix.linkapi.api.analytics.AdLogData
import com.elrinix.linkapi.api.analytics.AnalyticsEvent
import com.elrinix.linkapi.api.analytics.GoxApiAnalyticsLogger
import com.elrinix.linkapi.api.analytics.VpnConnectStatus
import com.elrinix.linkapi.api.analytics.VpnLogData
import com.elrinix.linkapi.api.data.GoxApiNode
import com.elrinix.linkapi.api.data.GoxApiNodeUriOverlay
import com.elrinix.linkapi.api.request.GoxApiNetworkManager
import com.elrinix.linkapi.api.request.GoxApiRepository
import com.elrinix.linkapi.api.request.NetworkResult
import com.elrinix.linkapi.api.request.bean.GoxApiReportMetadata
import com.elrinix.linkapi.api.request.bean.GoxApiUserInfo
import com.elrinix.linkapi.api.utils.GoxApiAppUtils
import com.elrinix.linkapi.api.utils.GoxApiCoroutineScope
import com.elrinix.linkapi.api.utils.GoxApiPrefs
import com.elrinix.linkbox.common.event.GoxBoxEventCenter
import com.elrinix.linkbox.common.event.data.GoxBoxNodeChangeEvent
import com.calrifen.sslog.SSLogApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.receiveAsFlow

class GoxApiUserViewModel : ViewModel() {
    /**
     * Created on first access and shared by the login, node-query, cache and feedback calls below.
     */
    internal val repository: GoxApiRepository by lazy {
        GoxApiRepository()
    }

    /**
     * The node last remembered or cleared. Only rememberVpnNode and clearVpnNode write it, and
     * each also writes GoxApiCoreApp.localNode to match.
     */
    var currentVpnNode: GoxApiNode? = null
        private set

    /**
     * Holds one replayed value, so a collector that starts late still gets the latest list at
     * once. The listener, queryNodes, emitCachedNodes and publishApiNodes all write to it.
     */
    internal val _nodes = MutableSharedFlow<List<GoxApiNode>>(replay = 1)
    val nodes: SharedFlow<List<GoxApiNode>> = _nodes.asSharedFlow()

    /**
     * Carries only API-sourced lists. publishApiNodes sends each of these lists to _nodes as well.
     */
    private val _apiNodes = MutableSharedFlow<List<GoxApiNode>>(replay = 1)
    val apiNodes: SharedFlow<List<GoxApiNode>> = _apiNodes.asSharedFlow()

    /**
     * Volatile so a list written by publishApiNodes is seen by currentApiNodes on other threads.
     * Empty means no API list has been published, and readers then fall back to the token's cached
     * map.
     */
    @Volatile
    private var latestApiNodes: List<GoxApiNode> = emptyList()

    /**
     * One replayed value with DROP_OLDEST, so emit never suspends and new collectors see only the
     * latest node, or null after a clear.
     */
    private val _vpnNode = MutableSharedFlow<GoxApiNode?>(
        replay = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )
    val vpnNode: SharedFlow<GoxApiNode?> = _vpnNode.asSharedFlow()

    /**
     * Has no replay, so a value emitted while nobody collects is lost.
     */
    private val _userGuide = MutableSharedFlow<Boolean>()
    val userGuide: SharedFlow<Boolean> = _userGuide.asSharedFlow()

    /**
     * A rendezvous channel. send suspends until a collector takes the message, while trySend fails
     * silently when no receiver is waiting. receiveAsFlow hands each message to only one
     * collector.
     */
    internal val _errorEvent = Channel<String>()
    val errorEvent: Flow<String> = _errorEvent.receiveAsFlow()

    val searchEvent = MutableSharedFlow<String>()

    /**
     * Holds the running login so that a repeat call cancels it before starting another.
     */
    private var loginJob: Job? = null

    private val _loginLoading = MutableStateFlow(false)
    val loginLoading: StateFlow<Boolean> = _loginLoading

    /**
     * Buffered, so trySend in getUserInfoSuc succeeds with no collector until the buffer fills.
     */
    private val _userState = Channel<GoxApiUserInfo>(capacity = Channel.BUFFERED)
    val userState: Flow<GoxApiUserInfo> = _userState.receiveAsFlow()

    private val _nodeDelayState = MutableSharedFlow<Boolean>()
    val nodeDelayState: SharedFlow<Boolean> = _nodeDelayState.asSharedFlow()

    /**
     * Converts each pushed region map. A result that is empty after blocked nodes are filtered out
     * is not emitted, so the replayed list stays as it was.
     */
    private val nodeMapListener: (Map<String, List<GoxApiNode>>) -> Unit = { incomingMap ->
        val uiList = convertToUiList(incomingMap)
        if (uiList.isNotEmpty()) {
            viewModelScope.launch { _nodes.emit(uiList) }
        }
    }

    /**
     * Registers the listener when the view model is created. onCleared removes it so the
     * remote-config instance stops calling into a cleared view model.
     */
    init {
        GoxApiRemoteConfig.getInstance().addNodeMapListener(nodeMapListener)
    }

    override fun onCleared() {
        GoxApiRemoteConfig.getInstance().removeNodeMapListener(nodeMapListener)
        super.onCleared()
    }

    /**
     *查询用户信息
     */
    fun queryUserInfo(aId: String) {
        // If the user already has auth_data, the method returns before binding IDs or making any
        // request.
        if (GoxApiCoreApp.userInfo?.auth_data != null) return

        GoxApiAnalyticsLogger.getInstance().bindUserId(aId)
        SSLogApi.bindUserId(aId)

        loginJob?.cancel()
        loginJob = viewModelScope.launch {

            // A cached user record that is read without error ends here; when nothing is cached,
            // or the record fails to parse, the login request below runs.
            val cached = GoxApiPrefs.getInstance().pfUserInfo
            if (cached.isNotEmpty()) {
                runCatching {
                    val userInfo = Gson().fromJson(cached, GoxApiUserInfo::class.java)
                    getUserInfoSuc(userInfo)
                    fetchServerIp()
                }.onFailure { it.printStackTrace() }.onSuccess { return@launch }
            }

            // The loading flag covers only the network path. The cached path returned earlier
            // without setting it.
            _loginLoading.value = true
            try {
                // Waits with no time limit. Only cancellation through loginJob or viewModelScope
                // ends the wait early.
                waitForNetworkReady()
                var result = repository.login(aId, GoxApiReportMetadata(true))
                // Any result other than Success, including an Exception result, causes one more
                // wait and one more login.
                if (result !is NetworkResult.Success) {
                    waitForNetworkReady()
                    result = repository.login(aId, GoxApiReportMetadata(true))
                }
                // If the second attempt ends in an Exception result, it falls into the empty
                // branch, and the user receives no error event.
                when (result) {
                    is NetworkResult.Success -> {
                        runCatching {
                            // Saved before the success handler so a later call finds it through
                            // the cached path.
                            GoxApiPrefs.getInstance().pfUserInfo = Gson().toJson(result.data)
                            getUserInfoSuc(result.data)
                        }.onFailure { it.printStackTrace() }
                    }

                    is NetworkResult.Failure -> {
                        // Suspends until errorEvent is collected, so the finally block also waits
                        // for that.
                        _errorEvent.send(result.msg)
                    }

                    else -> {}
                }
            } finally {
                // The finally block also runs when the login job is cancelled, so the loading flag
                // is always reset.
                _loginLoading.value = false
                fetchServerIp()
            }
        }
    }

    /**
     * Checks the state once per second until it is connected, has internet capability and is
     * validated. For example, five seconds offline means five polls of 1000 ms each. If the
     * network is already ready, it returns at once.
     */
    private suspend fun waitForNetworkReady() {
        while (true) {
            val state = GoxApiNetworkManager.instance.getCurrentNetworkState()
            if (state.connected && state.hasInternetCapability && state.validated) break
            kotlinx.coroutines.delay(1000)
        }
    }

    /**
     * Sets the global user, offers it to userState and starts an active-node report with an empty
     * list. Any error is printed and swallowed.
     */
    fun getUserInfoSuc(data: GoxApiUserInfo) {
        runCatching {
            GoxApiCoreApp.userInfo = data
            _userState.trySend(data)
            reportActiveNodeData(emptyList())
        }.onFailure { it.printStackTrace() }
    }

    /**
     * The report task runs on IO inside viewModelScope, so clearing the view model cancels it.
     * Callers that leave out the last two arguments pass 100 and "".
     */
    fun reportActiveNodeData(nodes: List<GoxApiNode>, suc: Int? = 100, errorMsg: String? = "") {
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                ReportActiveNodeDataTask(this@GoxApiUserViewModel, nodes, suc, errorMsg).run()
            }
        }
    }

    fun fetchServerIp() {

    }

    /**
     * Runs on GoxApiCoroutineScope instead of viewModelScope, and any error is only printed.
     */
    fun reportConnectFailFeedback(node: GoxApiNode, errorMsg: String) {
        GoxApiCoroutineScope.runOnBackground {
            runCatching {
                repository.reportConnectFailFeedback(node, errorMsg)
            }.onFailure { it.printStackTrace() }
        }
    }

    fun triggerEvent(name: String) {
        viewModelScope.launch { searchEvent.emit(name) }
    }

    fun triggerUserGuide(value: Boolean) {
        viewModelScope.launch { _userGuide.emit(value) }
    }

    /**
     * A logged-in user without a local node only triggers a node fetch. A user who is not logged
     * in first has the local IP resolved, and then logs in with the persistent device ID.
     */
    fun requestUserInfo() {
        runCatching {
            val userInfo = GoxApiCoreApp.userInfo
            if (userInfo?.auth_data != null) {
                if (GoxApiCoreApp.localNode == null) {
                    GoxApiCoreApp.userInfo?.let { queryNodeFlow(it.token) }
                }
                return
            }
            val deviceId = GoxApiAppUtils.getPersistentDeviceId(GoxApiCoreApp.instance)
            GoxApiIpManager.getInstance()
                .getLocalIp { queryUserInfo(deviceId) }
        }.onFailure { it.printStackTrace() }
    }

    /**
     * 尝试恢复上次缓存的节点：
     * - 优先使用未被屏蔽的缓存节点；
     * - 缓存节点不可用时，使用传入的未被屏蔽的节点；
     * - 都不可用时清除当前节点。
     */
    fun tryRefreshLocalNode(node: GoxApiNode? = null) {
        // For example, if the cached node is blocked and the given node is not, the given node is
        // bound. If both are blocked or missing, the current node is cleared.
        runCatching {
            val cached = parseCachedNode()
            var resolved: GoxApiNode? = null

            if (cached != null && !isBlockedNode(cached)) {
                resolved = cached
            }

            if (resolved == null && node != null && !isBlockedNode(node)) {
                resolved = node
            }

            if (resolved != null) {
                bindVpnNodeData(resolved)
            } else {
                clearVpnNode()
            }
        }.onFailure { it.printStackTrace() }
    }

    /**
     * 切换节点或者连接成功后调用的方法。
     * - 连接节点将被保存到本地缓存，并发送节点变更事件。
     */
    fun bindVpnNodeData(node: GoxApiNode) {
        // Passes notify = true so that a GoxBoxNodeChangeEvent is posted after saving.
        rememberVpnNode(node, true)
    }

    /**
     * API credentials are overlaid first, and the block check is made on the overlaid node. Then
     * the global, the field, the flow and the preference are updated in that order, and the event
     * is posted only when notify is set.
     */
    fun rememberVpnNode(node: GoxApiNode, notify: Boolean = false) {
        runCatching {
            val resolved = overlayWithApiCredentials(node)
            if (isBlockedNode(resolved)) {
                clearVpnNode()
                return
            }
            GoxApiCoreApp.localNode = resolved
            currentVpnNode = resolved
            viewModelScope.launch { _vpnNode.emit(resolved) }
            val json = Gson().toJson(resolved)
            GoxApiPrefs.getInstance().prefNode = json
            if (notify) GoxBoxEventCenter.post(GoxBoxNodeChangeEvent(json))
        }.onFailure { it.printStackTrace() }
    }

    /**
     * Clears all three copies of the node and emits null. No node-change event is posted.
     */
    fun clearVpnNode() {
        currentVpnNode = null
        GoxApiCoreApp.localNode = null
        GoxApiPrefs.getInstance().prefNode = ""
        viewModelScope.launch { _vpnNode.emit(null) }
    }

    /**
     * An empty preference and unparsable JSON both return null, so callers treat a bad cache the
     * same as no cache.
     */
    private fun parseCachedNode(): GoxApiNode? {
        val json = GoxApiPrefs.getInstance().prefNode
        if (json.isEmpty()) return null
        return try {
            Gson().fromJson(json, GoxApiNode::class.java)
        } catch (_: Throwable) {
            null
        }
    }

    private fun isBlockedNode(node: GoxApiNode): Boolean =
        GoxApiRemoteConfig.getInstance().isServerBlocked(node.id)

    /**
     * Unlike the listener, this emits the filtered list even when it is empty.
     */
    fun queryNodes() {
        viewModelScope.launch {
            val config = GoxApiRemoteConfig.getInstance()
            val nodes = GoxApiRemoteConfig.getInstance().pullNodes()
            _nodes.emit(config.filterUnblockedNodes(nodes))
        }
    }

    /**
     * Cached lists are emitted first so the UI has data before the network answers. Without
     * bForce, the node flow is collected by QueryNodeFlowCollector. With bForce, a single request
     * is made and the map is saved under the token before publishing. Every failure re-emits the
     * cache and sends an error with trySend, which is lost if no collector is waiting.
     */
    fun queryNodeFlow(token: String, bForce: Boolean = false) {
        viewModelScope.launch {
            emitCachedNodes()
            if (!bForce) {
                runCatching {
                    repository.getNodeFlow(token).collect(QueryNodeFlowCollector<Unit>(this@GoxApiUserViewModel))
                }.onFailure { throwable ->
                    throwable.printStackTrace()
                    emitCachedNodes()
                    _errorEvent.trySend("network error")
                }
            } else {
                runCatching {
                    when (val result = repository.queryNode(token)) {
                        is NetworkResult.Success -> {
                            repository.saveCachedNodeMap(token, result.data)
                            publishApiNodes(convertToUiList(result.data))
                        }

                        is NetworkResult.Failure -> {
                            emitCachedNodes()
                            _errorEvent.trySend(result.msg)
                        }

                        is NetworkResult.Exception -> {
                            emitCachedNodes()
                            _errorEvent.trySend("network error")
                        }
                    }
                }.onFailure {
                    it.printStackTrace()
                    emitCachedNodes()
                    _errorEvent.trySend("network error")
                }
            }
        }
    }

    /**
     * 直接读取最近一次 API 节点列表（不依赖 Flow），为空时回退到缓存节点。
     */
    fun currentApiNodeList(): List<GoxApiNode> = currentApiNodes()

    /**
     * 读取指定 token 的缓存节点列表。
     */
    fun cachedApiNodeList(token: String): List<GoxApiNode> {
        // A missing map and an empty map both give an empty list. A non-empty map is converted and
        // filtered for blocked nodes.
        val cached = repository.getCachedNodeMap(token) ?: return emptyList()
        if (cached.isEmpty()) return emptyList()
        return convertToUiList(cached)
    }

    /**
     * The remote-config list is emitted first and then the token's cached API list, so when both
     * exist the API list is the one _nodes ends up replaying. With no token, only the first step
     * runs.
     */
    internal suspend fun emitCachedNodes() {
        GoxApiRemoteConfig.getInstance().currentNodeMap?.let {
            _nodes.emit(convertToUiList(it))
        }
        val token = GoxApiCoreApp.userInfo?.token ?: return
        val apiList = cachedApiNodeList(token)
        if (apiList.isNotEmpty()) {
            publishApiNodes(apiList)
        }
    }

    /**
     * latestApiNodes is set before the overlay so that currentApiNodes already returns the new
     * list.
     */
    internal suspend fun publishApiNodes(apiList: List<GoxApiNode>) {
        latestApiNodes = apiList
        _apiNodes.emit(apiList)
        _nodes.emit(apiList)
        applyApiNodeCredentials(apiList)
    }

    /** 用 API 最新节点覆盖当前节点的凭据，并同步本地 VLESS UUID。 */
    private fun applyApiNodeCredentials(apiList: List<GoxApiNode>) {
        if (apiList.isEmpty()) return
        GoxApiRemoteConfig.getInstance().overlayLocalVlessUuids(apiList)
        // Uses the field first and the global second. When neither holds a node, only the VLESS
        // UUID sync runs.
        val active = currentVpnNode ?: GoxApiCoreApp.localNode ?: return
        val overlaid = overlayWithApiCredentials(active, apiList)
        // The node is rebound only when its URI actually changed. This avoids saving and posting
        // an event for an identical list.
        if (overlaid.uri != active.uri) {
            bindVpnNodeData(overlaid)
        }
    }

    /**
     * Returns the node unchanged when there is no API list or no matching entry in it.
     */
    private fun overlayWithApiCredentials(node: GoxApiNode, apiList: List<GoxApiNode> = currentApiNodes()): GoxApiNode {
        if (apiList.isEmpty()) return node
        val apiNode = GoxApiNodeUriOverlay.findApiMatch(node, apiList) ?: return node
        return GoxApiNodeUriOverlay.overlayNode(node, apiNode)
    }

    /**
     * Uses the in-memory list first, then the cached map for the current token, then an empty
     * list.
     */
    private fun currentApiNodes(): List<GoxApiNode> {
        if (latestApiNodes.isNotEmpty()) return latestApiNodes
        return GoxApiCoreApp.userInfo?.token?.let { cachedApiNodeList(it) } ?: emptyList()
    }

    /**
     * Flattens every sublist in map order. An exception part-way through keeps the nodes already
     * converted, and the result is filtered for blocked IDs.
     */
    fun convertToUiList(map: Map<String, List<GoxApiNode>>): List<GoxApiNode> {
        val result = mutableListOf<GoxApiNode>()
        runCatching {
            map.forEach { (_, sublist) ->
                sublist.forEach { raw ->
                    convertNode(raw)?.let { result.add(it) }
                }
            }
        }.onFailure { it.printStackTrace() }
        return GoxApiRemoteConfig.getInstance().filterUnblockedNodes(result)
    }

    /**
     * A Map entry is turned into a node by serialising it to JSON and parsing it back. Any other
     * type, or a failed conversion, gives null and the entry is dropped.
     */
    private fun convertNode(raw: Any?): GoxApiNode? {
        return try {
            when (raw) {
                is GoxApiNode -> raw
                is Map<*, *> -> Gson().fromJson(Gson().toJson(raw), GoxApiNode::class.java)
                else -> null
            }
        } catch (e: Throwable) {
            e.printStackTrace()
            null
        }
    }

    /**
     * An element click is tracked only for a non-blank elementName. When logPageEvent returns
     * null, nothing is uploaded.
     */
    fun logNormalAnalytics(name: String, elementName: String? = null, extras: Map<String, Any?>? = null) {
        if (!elementName.isNullOrBlank()) {
            SSLogApi.basic.trackElementClick(elementName, "click", null, name)
        }
        val startedEvent = GoxApiAnalyticsLogger.getInstance()
            .logPageEvent(name, elementName, extras) ?: return
        viewModelScope.launch {
            withContext(Dispatchers.IO) { LogNormalAnalyticsTask(this@GoxApiUserViewModel, startedEvent).run() }
        }
    }

    fun logAdAnalytics(adLogData: AdLogData) {
        runCatching {
            val adEvent = GoxApiAnalyticsLogger.getInstance().logAdEvent(adLogData) ?: return@runCatching
            viewModelScope.launch {
                withContext(Dispatchers.IO) { LogAdAnalyticsTask(this@GoxApiUserViewModel, adEvent).run() }
            }
        }.onFailure { it.printStackTrace() }
    }

    /**
     * Stamps the status code on the pending data and copies it into a new snapshot. It then clears
     * the pending global, so a second call without new data does nothing, and reports the snapshot
     * only when logVpnEvent returns an event.
     */
    fun logVpnAnalytics(vpnConnectStatus: VpnConnectStatus) {
        GoxApiAnalyticsLogger.vpnLogData?.let { pending ->
            pending.vpnStatus = vpnConnectStatus.code
            val payload = VpnLogData().apply {
                vpnType = pending.vpnType
                vpnStatus = pending.vpnStatus
                prohibitionConnection = pending.prohibitionConnection
                vpnErrorMsg = pending.vpnErrorMsg
                vpnNodeIp = pending.vpnNodeIp
                vpnNodeAddress = pending.vpnNodeAddress
                vpnSource = pending.vpnSource
                vpnUserTime = pending.vpnUserTime
                vpnUserTraffic = pending.vpnUserTraffic
                totalBytes = pending.totalBytes
                downloadBytes = pending.downloadBytes
                uploadBytes = pending.uploadBytes
                connectMs = pending.connectMs
                vpnStartTime = pending.vpnStartTime
                vpnDisConnectedTime = pending.vpnDisConnectedTime
                vpnConnectedTime = pending.vpnConnectedTime
                nodeCode = pending.nodeCode
            }
            GoxApiAnalyticsLogger.vpnLogData = null
            GoxApiAnalyticsLogger.getInstance().logVpnEvent(payload)?.let { event ->
                reportLogToServer(payload, event)
            }
        }
    }

    /**
     * Unlike the other analytics tasks, this one runs on viewModelScope's own dispatcher, with no
     * switch to IO.
     */
    private fun reportLogToServer(snapshot: VpnLogData, analyticsEvent: AnalyticsEvent) {
        viewModelScope.launch {
            ReportLogToServerTask(snapshot, this@GoxApiUserViewModel, analyticsEvent).run()
        }
    }
}
