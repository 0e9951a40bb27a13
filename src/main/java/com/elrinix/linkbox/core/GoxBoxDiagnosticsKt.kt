/*
 * Runs a block on an HttpURLConnection, then always disconnects it, ignoring errors from
 * disconnect.
 */
@file:JvmName("GoxBoxDiagnosticsKt")

package com.elrinix.linkbox.core

import java.net.HttpURLConnection

internal fun HttpURLConnection.use(block: (HttpURLConnection) -> Unit) {
    try {
        block(this)
    } finally {
        try {
            disconnect()
        } catch (_: Exception) {
        }
    }
}
