package com.elrinix.linkbox.core

// Generic parsed URI result
data class ParsedUri(
    val user: String,
    val host: String,
    val port: Int,
    val params: Map<String, String>,
    val tag: String
)
