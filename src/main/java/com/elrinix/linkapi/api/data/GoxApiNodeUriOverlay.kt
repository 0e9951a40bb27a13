/*
 * Patches the URIs of locally stored nodes with the UUID from matching API nodes and leaves the
 * rest of each URI as it is. overlayMap runs overlayList over each group. findApiMatch pairs each
 * local node with an API node, and overlayNode uses the regex helpers to read the UUID and splice
 * it in. hasUriChanges then compares the URIs before and after, keyed per node. The object holds
 * no state.
 */
package com.elrinix.linkapi.api.data

// Applies the VLESS UUID of matching API nodes onto locally stored nodes.
object GoxApiNodeUriOverlay {
    private val vlessUuidRegex = Regex("^(vless://)([^@/\\s]+)(@)", RegexOption.IGNORE_CASE)

    fun extractVlessUuid(uri: String): String? {
        return vlessUuidRegex.find(uri.trim())
            ?.groupValues
            ?.get(2)
            ?.takeIf { it.isNotBlank() }
    }

    fun replaceVlessUuid(uri: String, uuid: String): String {
        if (uuid.isBlank()) return uri

        val trimmed = uri.trim()
        val match = vlessUuidRegex.find(trimmed) ?: return uri
        val group = match.groups[2] ?: return uri

        return trimmed.replaceRange(group.range, uuid)
    }

    fun overlayNode(local: GoxApiNode, api: GoxApiNode): GoxApiNode {
        if (!local.uri.startsWith("vless://", ignoreCase = true)) {
            return local
        }

        val remoteUuid = extractVlessUuid(api.uri) ?: return local
        val patchedUri = replaceVlessUuid(local.uri, remoteUuid)

        // Returns the same instance when nothing changed, so callers keep the original object.
        if (patchedUri == local.uri) {
            return local
        }

        return local.copy(uri = patchedUri)
    }

    // Matches by id first, then by host and port, then by name.
    fun findApiMatch(local: GoxApiNode, apiNodes: List<GoxApiNode>): GoxApiNode? {
        // Ids of zero or below skip this step, so they never match by id.
        if (local.id > 0) {
            apiNodes.firstOrNull { it.id == local.id }?.let { return it }
        }

        apiNodes.firstOrNull {
            it.host.equals(local.host, ignoreCase = true) &&
                it.port == local.port
        }?.let { return it }

        return apiNodes.firstOrNull {
            it.name.equals(local.name, ignoreCase = true)
        }
    }

    fun overlayList(localNodes: List<GoxApiNode>, apiNodes: List<GoxApiNode>): List<GoxApiNode> {
        if (apiNodes.isEmpty()) return localNodes

        return localNodes.map { local ->
            val api = findApiMatch(local, apiNodes)
                ?: return@map local
            overlayNode(local, api)
        }
    }

    fun overlayMap(
        localMap: Map<String, List<GoxApiNode>>,
        apiNodes: List<GoxApiNode>
    ): Map<String, List<GoxApiNode>> {
        if (apiNodes.isEmpty() || localMap.isEmpty()) return localMap

        return localMap.mapValues { (_, localNodes) ->
            overlayList(localNodes, apiNodes)
        }
    }

    fun hasUriChanges(
        before: Map<String, List<GoxApiNode>>,
        after: Map<String, List<GoxApiNode>>
    ): Boolean {
        // associateBy keeps the last node for each key, so nodes that share a key compare only
        // their last URI.
        val beforeUris = before.values
            .flatten()
            .associateBy({ nodeKey(it) }, { it.uri })
        val afterUris = after.values
            .flatten()
            .associateBy({ nodeKey(it) }, { it.uri })

        return beforeUris != afterUris
    }

    private fun nodeKey(node: GoxApiNode): String {
        return if (node.id > 0) {
            "id:${node.id}"
        } else {
            "${node.host}:${node.port}:${node.name}"
        }
    }
}
