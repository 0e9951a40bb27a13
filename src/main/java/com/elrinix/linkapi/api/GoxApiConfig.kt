/*
 * Holds no state; it only namespaces the callback interfaces, which callers implement as
 * GoxApiConfig.OnSSInitListener and so on.
 */
package com.elrinix.linkapi.api

import com.elrinix.linkapi.api.data.NetworkState

/**
 * Listener types shared by the SDK facade, the ad platforms and the network monitor.
 */
class GoxApiConfig {

    /** Start of the SDK: ready once remote config reported, finish once consent is through. */
    interface OnSSInitListener {
        fun ready()

        fun finish()
    }

    /** Outcome of an interstitial or rewarded show, as seen by the pages. */
    interface OnSSDisplayListener {
        fun begin()

        fun rewarded(amount: Int, type: String)

        fun finish(suc: Boolean)
    }

    /** Callbacks of one ad show on a platform. */
    interface OnGpDisplayListener {
        fun show()

        fun fail()

        fun dismiss()

        /** Only rewarded ads call this, so the others need not override it. */
        fun rewarded(amount: Int, type: String) {}
    }

    /** Callbacks of one ad load on a platform. */
    interface OnGpLoadListener {
        fun load()

        fun fail()
    }

    /**
     * Receives the new NetworkState on each change the network monitor reports.
     */
    interface NetworkStateCallback {
        fun onNetworkStateChanged(state: NetworkState)
    }
}
