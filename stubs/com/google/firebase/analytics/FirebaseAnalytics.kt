// Stand-in for Firebase Analytics (FirebaseAnalytics.logEvent and Firebase.analytics): nothing is
// sent anywhere; every logged event is kept in memory and written to the log, so a test or a run
// can read them.
package com.google.firebase.analytics

import android.os.Bundle
import android.util.Log
import com.google.firebase.Firebase
import java.util.concurrent.CopyOnWriteArrayList

class FirebaseAnalytics internal constructor() {
    /** Every logged event in order: name and a copy of its parameters. */
    val events: MutableList<Pair<String, Bundle>> = CopyOnWriteArrayList()

    fun logEvent(name: String, params: Bundle?) {
        val copy = if (params == null) Bundle() else Bundle(params)
        events.add(name to copy)
        Log.i("FirebaseAnalytics", "$name $copy")
    }
}

private val analyticsInstance = FirebaseAnalytics()

val Firebase.analytics: FirebaseAnalytics
    get() = analyticsInstance
