/*
 * Supplies the device id and version name for the log part; the only state it keeps is the prefs
 * entry that holds the fallback id.
 */
package com.calrifen.sslog

import android.content.Context
import android.provider.Settings
import java.util.UUID

object AppUtils {
    /**
     * ANDROID_ID, or a random id kept in the same prefs as GoxApiAppUtils.getPersistentDeviceId
     * when it is missing or the known bad value, so both give the same id.
     */
    fun getPersistentUniqueId(context: Context): String {
        val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        if (!androidId.isNullOrEmpty() && androidId != "9774d56d682e549c") return androidId
        val prefs = context.getSharedPreferences("device_prefs", Context.MODE_PRIVATE)
        // The random id is written only when none is stored yet, so later calls return the same
        // value until the app's data is cleared.
        return prefs.getString("unique_id", null)
            ?: UUID.randomUUID().toString().also { prefs.edit().putString("unique_id", it).apply() }
    }

    /**
     * Both a failed package lookup and a null versionName give "Unknown".
     */
    fun getVersionName(context: Context): String = runCatching {
        @Suppress("DEPRECATION")
        context.packageManager.getPackageInfo(context.packageName, 0).versionName
    }.getOrNull() ?: "Unknown"
}
