/*
 * Keeps shared volatile hooks for logging and turns the provider's background flag into a state
 * string.
 */
package com.calrifen.sslog

import android.content.Context

object SSLogRuntime {
    @Volatile
    var applicationContext: Context? = null

    @Volatile
    var reporter: SSLogReporter? = null

    @Volatile
    var environmentProvider: SSLogEnvironmentProvider? = null

    fun resolveAppState(): String {
        // With no provider set, or one returning false, this yields "foreground".
        return if (environmentProvider?.isAppInBackground() == true) "background" else "foreground"
    }
}
