/*
 * Versioned snapshot of API nodes grouped by key, empty by default.
 */
package com.elrinix.linkapi.api.data

data class GoxApiNodeConfig (
    var version: Int = 0,
    var countries: Map<String, List<GoxApiNode>> = mapOf()
)
