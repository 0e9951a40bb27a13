/*
 * Forwards each engine status message to the speed stream with tryEmit.
 */
package com.elrinix.linkbox.core

import io.nekohasekai.libbox.StatusMessage

internal class StatusCallback : GoxBoxVpnEngine.VpnUpdateStatusCallback {
    override fun onUpdate(status: StatusMessage) {
        GoxBoxVpnSdk._speed.tryEmit(status)
    }
}
