/*
 * Snapshot of a network's connection status, transport kind and capabilities.
 */
package com.elrinix.linkapi.api.data

data class NetworkState(
    val connected: Boolean,
    val transport: NetworkTransport,
    val hasInternetCapability: Boolean,
    val validated: Boolean,
    val metered: Boolean
)
