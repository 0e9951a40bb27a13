package com.elrinix.linkapi.api.utils

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import java.util.Locale
import java.util.UUID

/**
 * Utility class for common app and device-related operations.
 * This class provides static helper methods to retrieve information such as version details,
 * persistent device IDs, and app metadata.
 */
object GoxApiAppUtils {

    /**
     * Retrieves a persistent identifier for the device.
     *
     * It uses the device's `ANDROID_ID`. If that is missing or the known bad value,
     * it falls back to a random, locally persistent ID.
     *
     * @param context The application context.
     * @return A persistent `String` ID for the device.
     */
    @JvmStatic
    fun getPersistentDeviceId(context: Context): String {
        // ANDROID_ID can come back null or empty, so it is checked before it is returned.
        val androidId = android.provider.Settings.Secure.getString(context.contentResolver, android.provider.Settings.Secure.ANDROID_ID)

        // If it returns the known default value OR is null/empty, we fallback.
        if (androidId.isNullOrEmpty() || androidId == "9774d56d682e549c") {
            // The fallback ID lives in app-private prefs, so it stays the same across restarts and
            // is replaced only when the app's data is cleared.
            return getAppSpecificId(context)
        }

        return androidId
    }

    /**
     * Generates or retrieves a unique ID scoped to this application instance.
     * Stored in SharedPreferences to ensure consistency across app restarts.
     */
    private fun getAppSpecificId(context: Context): String {
        val prefs = context.getSharedPreferences("device_prefs", Context.MODE_PRIVATE)
        var id = prefs.getString("unique_id", null)

        // Only a missing key creates a new UUID; any stored value, even an empty one, is returned
        // as is.
        if (id == null) {
            id = UUID.randomUUID().toString()
            val editor = prefs.edit()
            editor.putString("unique_id", id)
            // apply() writes to disk in the background, but the in-memory prefs already hold the
            // value, so a later call in this process reads the same ID.
            editor.apply()
        }
        return id
    }

    /**
     * Retrieves the app's current version name (e.g., "1.2.3").
     *
     * For more technical needs, use `getVersionCode` to retrieve the version code.
     *
     * @param context The application context.
     * @return The app's version name or "Unknown" if not found.
     */
    @JvmStatic
    fun getVersionName(context: Context): String {
        return try {
            getPackageInfo(context)?.versionName ?: "Unknown"
        } catch (e: Exception) {
            "Unknown"
        }
    }

    /**
     * Retrieves the app's version code (e.g., 123).
     *
     * For Android API 28+, the method uses `longVersionCode`.
     *
     * @param context The application context.
     * @return The app's version code or 0 if not found.
     */
    @JvmStatic
    fun getVersionCode(context: Context): Long {
        return try {
            val packageInfo = getPackageInfo(context)
            // On API 28+ longVersionCode carries the full 64-bit code; older releases only expose
            // the int versionCode.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                packageInfo?.longVersionCode ?: 0L
            } else {
                @Suppress("DEPRECATION")
                packageInfo?.versionCode?.toLong() ?: 0L
            }
        } catch (e: Exception) {
            // Any failure yields 0, so callers cannot tell an error from a real version code of 0.
            0L
        }
    }

    /**
     * Formats traffic bytes into MB using restricted decimal places.
     * @param bytes The number of bytes to format.
     * @param decimals The number of decimal places for the MB value (default: 2).
     * @return A formatted String (e.g., "12.45").
     */
    fun formatTrafficBytes(bytes: Long, decimals: Int = 2): String {
        val positiveBytes = bytes.coerceAtLeast(0)
        // The divisor is 1,048,576. For example, 13,054,771 bytes gives 12.4499..., which prints
        // as "12.45" with two decimals. Negative bytes are clamped first, so they print as "0.00".
        val mbValue = positiveBytes.toDouble() / (1024 * 1024)
        // Using Locale.US to ensure "." is used as the decimal separator
        val format = "%." + decimals.coerceAtLeast(0) + "f"
        // A negative decimals count is clamped to 0, which gives "%.0f" and a whole number.
        return String.format(Locale.US, format, mbValue)
    }

    /**
     * Helper function to fetch the package info without extra flags.
     */
    private fun getPackageInfo(context: Context): PackageInfo? {
        val pm = context.packageManager
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The PackageInfoFlags overload exists from API 33; below that, the int-flag version
            // is the only one.
            pm.getPackageInfo(context.packageName, PackageManager.PackageInfoFlags.of(0L))
        } else {
            @Suppress("DEPRECATION")
            pm.getPackageInfo(context.packageName, 0)
        }
    }

    /**
     * Retrieves a custom app metadata field from the AndroidManifest.xml file.
     * This method allows retrieving custom data like app-specific IDs that are defined in the manifest's <meta-data>.
     *
     * @param context The application context.
     * @param key The key of the custom metadata to retrieve.
     * @return The value of the metadata or null if the key doesn't exist.
     */
    @JvmStatic
    fun getApplicationMetaData(context: Context, key: String): String? {
        return try {
            val metaData = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.packageManager.getApplicationInfo(
                    context.packageName,
                    PackageManager.ApplicationInfoFlags.of(PackageManager.GET_META_DATA.toLong())
                ).metaData
            } else {
                @Suppress("DEPRECATION")
                context.packageManager
                    .getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
                    .metaData
            }
            // This is null when the manifest has no meta-data at all or when the value under key
            // is not a string.
            metaData?.getString(key)
        } catch (e: PackageManager.NameNotFoundException) {
            // Only a missing package is caught here; it is printed and reported as null.
            e.printStackTrace()
            null
        }
    }
}
