/*
 * Process-wide holder of the analytics instance and the bound user id, created lazily on first
 * access of instance.
 */
package com.calrifen.sslog

import com.google.firebase.Firebase
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.analytics

class SSLogAnalytics private constructor() {
    companion object {
        val instance: SSLogAnalytics by lazy { SSLogAnalytics() }
    }

    /**
     * Volatile so an id bound on one thread is seen by readers on other threads.
     */
    @Volatile
    private var userId: String = ""

    fun provideAnalytics(): FirebaseAnalytics = Firebase.analytics

    /**
     * Empty until SSLogApi.bindUserId is called.
     */
    fun provideUserId(): String = userId

    internal fun bindUserId(id: String) {
        userId = id
    }
}
