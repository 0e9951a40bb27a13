/*
 * Holds app-wide helpers: debug logging that can be switched off, cached screen size, opening this
 * app's notification settings, and formatting a duration as a clock string. Both screen getters
 * fill both cached fields on their first successful call, so whichever runs first measures width
 * and height together and the other then returns its cached value.
 */
package com.elrinix.linkbox.common

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Point
import android.os.Build
import android.provider.Settings
import android.util.Log
import android.view.WindowManager

object GoxBoxConfig {
    /**
     * Checked by d() on every call, so changing it takes effect immediately.
     */
    var bLogEnabled = true

    @JvmStatic
    fun d(message: String) {
        if (bLogEnabled) Log.d("SSLog", "::$message")
    }

    /**
     * Zero means not yet measured; once nonzero, the value is kept for the life of the process and
     * never re-read.
     */
    private var screenWidth = 0
    private var screenHeight = 0

    @JvmStatic
    fun getScreenWidth(c: Context): Int {
        if (screenWidth == 0) {
            val wm = c.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            // On API 30 and later the size comes from the current window bounds; older versions
            // read the default display's size.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)    {
                screenHeight = wm.currentWindowMetrics.bounds.height()
                screenWidth = wm.currentWindowMetrics.bounds.width()
            } else {
                val display = wm.defaultDisplay
                // If there is no display, both fields stay zero and the next call tries again.
                display?.let {
                    val size = Point()
                    it.getSize(size)
                    screenWidth = size.x
                    screenHeight = size.y
                }
            }
        }
        return screenWidth
    }

    @JvmStatic
    fun getScreenHeight(c: Context): Int {
        if (screenHeight == 0) {
            val wm = c.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                screenHeight = wm.currentWindowMetrics.bounds.height()
                screenWidth = wm.currentWindowMetrics.bounds.width()
            } else {
                val display = wm.defaultDisplay
                display?.let {
                    val size = Point()
                    it.getSize(size)
                    screenHeight = size.y
                    screenWidth = size.x
                }
            }
        }
        return screenHeight
    }

    @JvmStatic
    fun navigateToAppSettings(activity: Activity) {
        val intent = Intent().apply {
            action = Settings.ACTION_APP_NOTIFICATION_SETTINGS
            putExtra(Settings.EXTRA_APP_PACKAGE, activity.packageName)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        // If the notification settings screen cannot be started, the general settings screen opens
        // instead; that second call is not guarded.
        try {
            activity.startActivity(intent)
        } catch (e: Exception) {
            activity.startActivity(Intent(Settings.ACTION_SETTINGS))
        }
    }

    @JvmStatic
    fun formatTime(millis: Long): String {
        // Integer division drops sub-second remainders, and hours are not wrapped at 24: 3,725,000
        // ms gives "01:02:05", 90,061,000 ms gives "25:01:01".
        val seconds = millis / 1000
        val hours = seconds / 3600
        val minutes = (seconds % 3600) / 60
        val secs = seconds % 60
        return buildString {
            // Each field is padded to at least two digits; hours of 100 or more print in full.
            if (hours < 10) append('0')
            append(hours)
            append(':')
            if (minutes < 10) append('0')
            append(minutes)
            append(':')
            if (secs < 10) append('0')
            append(secs)
        }
    }
}
