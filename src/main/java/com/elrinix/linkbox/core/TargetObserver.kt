/*
 * Observes a lifecycle. When the owner is destroyed, it removes that owner from a shared map and
 * unregisters itself. Other events only run the defaults.
 */
package com.elrinix.linkbox.core

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

internal class TargetObserver(private val target: MutableMap<Any, Any>) : DefaultLifecycleObserver {
    override fun onCreate(owner: LifecycleOwner) {
        super.onCreate(owner)
    }

    override fun onPause(owner: LifecycleOwner) {
        super.onPause(owner)
    }

    override fun onResume(owner: LifecycleOwner) {
        super.onResume(owner)
    }

    override fun onStart(owner: LifecycleOwner) {
        super.onStart(owner)
    }

    override fun onStop(owner: LifecycleOwner) {
        super.onStop(owner)
    }

    override fun onDestroy(owner: LifecycleOwner) {
        // The owner itself is the key, so only entries keyed by the LifecycleOwner are cleared.
        target.remove(owner)
        owner.lifecycle.removeObserver(this)
    }
}
