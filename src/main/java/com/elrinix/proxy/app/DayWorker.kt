/*
 * Posts one reminder notification each time WorkManager runs this worker. doWork quietly ends the
 * run when notification permission is missing or notifications are turned off; otherwise it
 * ensures the channel exists, builds a tap intent back to MainActivity and posts the notification.
 * Every path returns success, including after a caught exception, so WorkManager never retries a
 * run and the next period simply fires again.
 */
package com.elrinix.proxy.app

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

import com.elrinix.linkbox.core.GoxBoxVpnSdk
import com.elrinix.proxy.app.ui.MainActivity

class DayWorker(
    appContext: Context,
    params: WorkerParameters
) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        val context = applicationContext
        try {
            // From Android 13, POST_NOTIFICATIONS is a runtime permission; without it the run is
            // skipped but still reported as success.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) !=
                PackageManager.PERMISSION_GRANTED) {
                return Result.success()
            }
            val nManager = NotificationManagerCompat.from(context)
            if (!nManager.areNotificationsEnabled()) {
                return Result.success()
            }
            // Creating a channel whose id already exists updates it rather than adding a second
            // one, so calling this on every run leaves a single channel.
            createChannelIfNeeded(context)

            val intent = Intent(context, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
                // 设置 Data URI，使该通知的 Intent 唯一
                data = Uri.parse("app://notify/$CHANNEL_ID/$NOTIFICATION_ID")
                // 注入通知元数据
                GoxBoxVpnSdk.putNotificationMetadata(this, CHANNEL_ID, NOTIFICATION_ID, CHANNEL_ID)
            }
            // FLAG_IMMUTABLE is required when targeting Android 12 and later; FLAG_UPDATE_CURRENT
            // refreshes the extras of a matching PendingIntent, and that match uses request code
            // NOTIFICATION_ID together with the intent's data URI.
            val pFlags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            val pendingIntent =
                PendingIntent.getActivity(context, NOTIFICATION_ID, intent, pFlags)

            val notification = NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher_round)
                .setContentTitle(context.resources.getString(R.string.notify_title))
                .setContentText(context.resources.getString(R.string.notify_content))
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .build()

            // Posting under the same NOTIFICATION_ID replaces a reminder that is still showing
            // instead of stacking a second one.
            nManager.notify(NOTIFICATION_ID, notification)
        } catch (e: Throwable) {
            e.printStackTrace()
        }
        return Result.success()
    }

    private fun createChannelIfNeeded(context: Context) {
        try {
            val manager =
                context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val channel = NotificationChannel(
                CHANNEL_ID,
                context.resources.getString(R.string.notify_title),
                NotificationManager.IMPORTANCE_DEFAULT
            )
            manager.createNotificationChannel(channel)
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    companion object {
        private const val CHANNEL_ID = "notify_daily_reminder"
        private const val NOTIFICATION_ID = 102
    }
}
