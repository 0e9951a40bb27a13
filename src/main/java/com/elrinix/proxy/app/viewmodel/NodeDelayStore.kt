/*
 * Keeps measured node delays in one process-wide concurrent map, so results outlive any single
 * view model and can be copied back onto new node objects.
 */
package com.elrinix.proxy.app.viewmodel

import com.elrinix.linkapi.api.data.GoxApiNode
import java.util.concurrent.ConcurrentHashMap

object NodeDelayStore {
    private val results = ConcurrentHashMap<String, Long>()

    /**
     * Nodes with the same host, port and name share one stored delay.
     */
    fun key(node: GoxApiNode): String = "${node.host}:${node.port}:${node.name}"

    fun put(node: GoxApiNode, delay: Long) {
        results[key(node)] = delay
    }

    fun get(node: GoxApiNode): Long? = results[key(node)]

    fun applyTo(nodes: List<GoxApiNode>) {
        nodes.forEach { node ->
            get(node)?.let {
                node.delay = it
                node.sucState = node.msState
            }
        }
    }
}
