package com.elrinix.linkbox.core

// Generic parsed URI result
data class ParsedUri(
    val userInfo: String,
    val server: String,
    val port: Int,
    val params: Map<String, String>,
    val name: String
)
