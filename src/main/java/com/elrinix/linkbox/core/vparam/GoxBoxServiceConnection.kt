/*
 * connectService binds with auto-create, onServiceConnected registers this on the binder, and the
 * binder's ordinal callbacks are mapped back to enum values; disconnectService undoes these steps
 * in reverse.
 */
package com.elrinix.linkbox.core.vparam

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder

import com.elrinix.linkbox.common.bean.GoxBoxAlert
import com.elrinix.linkbox.common.bean.GoxBoxStatus
import com.elrinix.linkbox.core.database.GoxBoxSettings

/**
 * Binds the VPN service and turns the ordinals its binder sends back into status and alert
 * values for [callback].
 */
class GoxBoxServiceConnection(
    private val context: Context,
    private val callback: Callback,
) : ServiceConnection, GoxBoxServiceBinder.Callback {

    interface Callback {
        fun onServiceStatusChanged(status: GoxBoxStatus)
        fun onServiceAlert(type: GoxBoxAlert, message: String?)
    }

    private var binder: GoxBoxServiceBinder? = null
    private var bound = false

    fun connectService() {
        // bound keeps bindService's result, so a bind that failed is never unbound.
        bound = context.bindService(Intent(context, GoxBoxSettings.serviceClass()), this, Context.BIND_AUTO_CREATE)
    }

    fun disconnectService() {
        binder?.unregisterCallback(this)
        binder = null
        // runCatching absorbs the IllegalArgumentException that unbindService throws for a
        // connection it does not know.
        if (bound) runCatching { context.unbindService(this) }
        bound = false
    }

    fun reconnectService() {
        disconnectService()
        connectService()
    }

    override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
        // The cast only succeeds when the service runs in this process; across processes the
        // IBinder is a proxy, so no callback is registered.
        binder = (service as? GoxBoxServiceBinder)?.also { it.registerCallback(this) }
    }

    override fun onServiceDisconnected(name: ComponentName?) {
        // Only the binder is dropped; bound stays true, so disconnectService still unbinds.
        binder = null
    }

    override fun onServiceStatusChanged(status: Int) {
        // An ordinal with no matching entry is ignored instead of throwing.
        GoxBoxStatus.entries.getOrNull(status)?.let(callback::onServiceStatusChanged)
    }

    override fun onServiceAlert(type: Int, message: String?) {
        GoxBoxAlert.entries.getOrNull(type)?.let { callback.onServiceAlert(it, message) }
    }
}
