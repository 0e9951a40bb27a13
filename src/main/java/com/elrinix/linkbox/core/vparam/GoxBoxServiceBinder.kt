/*
 * Holds callbacks in a set in registration order; each status change seen on the LiveData is
 * broadcast to a snapshot of them, and closeBinder detaches both.
 */
package com.elrinix.linkbox.core.vparam

import android.os.Binder

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer

import com.elrinix.linkbox.common.bean.GoxBoxStatus

/**
 * In-process binder of the VPN service. Status and alerts travel as enum ordinals to the
 * registered callbacks, on the main thread.
 */
class GoxBoxServiceBinder(private val status: MutableLiveData<GoxBoxStatus>) : Binder() {

    interface Callback {
        fun onServiceStatusChanged(status: Int)
        fun onServiceAlert(type: Int, message: String?)
    }

    /**
     * A set, so a callback registered twice is still called only once per broadcast.
     */
    private val callbacks = linkedSetOf<Callback>()
    private val observer = Observer<GoxBoxStatus> { value ->
        broadcastCallbacks { it.onServiceStatusChanged(value.ordinal) }
    }

    init {
        // observeForever requires the main thread, so the binder must be built there, and
        // closeBinder must be called there for removeObserver.
        status.observeForever(observer)
    }

    fun registerCallback(callback: Callback) = synchronized(callbacks) { callbacks += callback }

    fun unregisterCallback(callback: Callback) = synchronized(callbacks) { callbacks -= callback }

    fun broadcastCallbacks(block: (Callback) -> Unit) {
        // The set is copied under the lock and the callbacks run outside it, so a callback can
        // register or unregister without deadlock, and one that throws does not stop the rest.
        synchronized(callbacks) { callbacks.toList() }.forEach { callback ->
            try {
                block(callback)
            } catch (e: Throwable) {
                e.printStackTrace()
            }
        }
    }

    fun closeBinder() {
        status.removeObserver(observer)
        synchronized(callbacks) { callbacks.clear() }
    }
}
