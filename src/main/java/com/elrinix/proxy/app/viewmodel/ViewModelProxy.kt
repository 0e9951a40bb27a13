/*
 * Publishes the filtered node list to the UI and measures each node's delay. initData either
 * reapplies stored delays, when the set of node keys matches the last run, or starts a new run.
 * Each run tests all nodes concurrently, stores the results through NodeDelayStore and then
 * republishes the list. isTesting is true while a run is in progress.
 */
package com.elrinix.proxy.app.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.elrinix.linkapi.api.GoxApiRemoteConfig
import com.elrinix.linkapi.api.data.GoxApiNode
import com.elrinix.linkbox.common.GoxBoxSpeedTest
import com.elrinix.linkbox.core.GoxBoxVpnSdk
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow

class ViewModelProxy : ViewModel() {
    val displayList: MutableStateFlow<List<GoxApiNode>> = MutableStateFlow(emptyList())

    val isTesting = MutableStateFlow(false)
    private var testJob: Job? = null
    /**
     * These are the keys from the last run that was started, which initData compares against to
     * skip retesting.
     */
    private var lastTestedKeys: Set<String> = emptySet()

    fun initData(data: List<GoxApiNode>) {
        val nodes = testable(data)
        val keys = nodes.map { NodeDelayStore.key(it) }.toSet()
        // An empty key set never matches, so an empty filtered list is published and startAllTest
        // returns at once.
        if (keys.isNotEmpty() && keys == lastTestedKeys) {
            // 节点表未变化，直接复用上次测试结果。
            NodeDelayStore.applyTo(nodes)
            displayList.value = nodes
            return
        }
        displayList.value = nodes
        startAllTest(nodes)
    }

    fun startAllTest(children: List<GoxApiNode>) {
        val nodes = testable(children)
        if (nodes.isEmpty()) return

        lastTestedKeys = nodes.map { NodeDelayStore.key(it) }.toSet()
        testJob?.cancel()
        testJob = viewModelScope.launch {
            isTesting.value = true
            try {
                nodes.map { node ->
                    launch {
                        val rawDelay = GoxBoxSpeedTest.instance.fetchDelay(node.host, node.port, node.uri)
                        applyDelay(node, rawDelay)
                    }
                }.joinAll()
                displayList.value = nodes
            } finally {
                // This is skipped when the job was cancelled, so a replaced run cannot clear the
                // flag that the replacing run set.
                if (isActive) isTesting.value = false
            }
        }
    }

    private fun applyDelay(node: GoxApiNode, rawDelay: Long) {
        val oldDelay = NodeDelayStore.get(node)
        // While the VPN is up, a timed-out result keeps the last good stored delay.
        val keepOld = vpnIsActive() && rawDelay >= GoxBoxSpeedTest.DELAY_TIME_OUT && oldDelay != null && oldDelay in 1 until GoxBoxSpeedTest.DELAY_TIME_OUT
        // For example, with the VPN connected, a stored 120 and a raw result at or above
        // DELAY_TIME_OUT, the node shows 120. A stored 0 or no stored value gives the raw result.
        val finalDelay = if (keepOld && oldDelay != null) {
            oldDelay
        } else {
            rawDelay
        }
        node.delay = finalDelay
        node.sucState = node.msState
        // A kept old delay is not written back, so the store holds the last good value instead of
        // the timeout.
        if (!keepOld) {
            NodeDelayStore.put(node, finalDelay)
        }
    }

    private fun vpnIsActive(): Boolean {
        // An exception from the SDK counts as not connected.
        val state = runCatching { GoxBoxVpnSdk.getCurrentConnectionStatus() }.getOrNull()
        return state == GoxBoxVpnSdk.ConnectionState.CONNECTED || state == GoxBoxVpnSdk.ConnectionState.CONNECTING
    }

    private fun testable(nodes: List<GoxApiNode>): List<GoxApiNode> {
        return GoxApiRemoteConfig.getInstance().filterUnblockedNodes(nodes)
    }
}
