/*
 * Attaches a node's fields to a view as a tag and later recovers them by searching from a clicked
 * view up through its ancestors. Handlers on child views can therefore find node data bound to a
 * parent.
 */
package com.elrinix.linkapi.api.analytics

import android.view.View
import com.elrinix.linkapi.R
import com.elrinix.linkapi.api.data.GoxApiNode

object GoxApiClickNode {

    fun bind(view: View, node: GoxApiNode) {
        val values = fields(node)
        // Replaces any earlier tag under this id. Null fields are stored but later dropped by
        // read.
        view.setTag(R.id.gox_click_node, values)
    }

    // Walks up the view hierarchy until a non-empty node tag is found.
    fun read(view: View?): Map<String, Any>? {
        var current = view
        while (current != null) {
            val values = current.getTag(R.id.gox_click_node)
            if (values is Map<*, *>) {
                // Drops entries that have non-String keys or null values. A tag whose values are
                // all null counts as empty, so the search keeps climbing.
                val map = values.mapNotNull { (key, value) ->
                    if (key is String && value != null) key to value else null
                }.toMap()
                if (map.isNotEmpty()) {
                    return map
                }
            }
            // The parent at the top of the hierarchy is not a View, which ends the loop.
            current = current.parent as? View
        }
        return null
    }

    private fun fields(node: GoxApiNode): Map<String, Any?> {
        return linkedMapOf(
            "node_id" to node.id,
            "node_name" to node.name,
            "node_type" to node.type,
            "node_host" to node.host,
            "node_port" to node.port,
            "node_region" to node.parentName,
            "node_delay" to node.delay
        )
    }
}
