@file:JvmName("GoxBoxDiagnosticsKt")

package com.elrinix.linkbox.core

import javax.net.ssl.HttpsURLConnection

/**
 * Disconnect always runs; its exceptions are swallowed so they never mask the block's.
 */
internal fun HttpsURLConnection.use(block: (HttpsURLConnection) -> Unit) {
    try {
        block(this)
    } finally {
        try {
            disconnect()
        } catch (_: Exception) {
        }
    }
}
