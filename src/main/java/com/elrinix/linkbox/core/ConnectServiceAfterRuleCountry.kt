/*
 * Prepares the rule country, then switches to the main thread and connects only if that
 * preparation is still current.
 */
package com.elrinix.linkbox.core

import android.app.Activity
import android.content.Intent

import androidx.activity.result.ActivityResultLauncher

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun GoxBoxVpnSdk.connectServiceAfterRuleCountry(
    activity: Activity,
    permissionLauncher: ActivityResultLauncher<Intent>,
    request: GoxBoxVpnSdk.ConnectRequest,
    onPermissionDenied: (String?) -> Unit
) {
    // A false result ends the call with no connect and no onPermissionDenied call.
    if (!prepareRuleCountryForConnect()) {
        return
    }

    // Captured before the thread switch so the later comparison can detect a change.
    val generation = ruleCountryGeneration.get()
    withContext(Dispatchers.Main) {
        // Skip if the rule country was reset or changed while switching threads
        if (generation != ruleCountryGeneration.get() || !ruleCountryPrepared) {
            return@withContext
        }
        connectService(activity, permissionLauncher, request, onPermissionDenied)
    }
}
