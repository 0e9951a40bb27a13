package com.elrinix.linkbox.core

// Represents a proxy node
data class ProxyNode(
    val type: String,
    val tag: String,
    val server: String,
    val port: Int,
    val raw: Map<*, Any>?,
    val originalServer: String? = null,
    val bootstrapDomains: List<String> = emptyList()
)
