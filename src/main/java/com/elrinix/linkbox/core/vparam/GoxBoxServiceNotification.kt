/*
 * show posts an ongoing, low-importance notification, puts the service in the foreground with it
 * and keeps the builder. start runs a one-second loop on the IO dispatcher that turns device byte
 * counters into up and down rates, reports them to the engine and rewrites the text through
 * showSpeed. close cancels that loop and removes the notification. showSpeed changes nothing until
 * show has run.
 */
package com.elrinix.linkbox.core.vparam

import android.Manifest
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.net.TrafficStats
import android.os.Build

import androidx.annotation.StringRes
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.ServiceCompat
import androidx.lifecycle.MutableLiveData

import com.elrinix.linkbox.R
import com.elrinix.linkbox.common.GoxBoxConfig
import com.elrinix.linkbox.common.bean.GoxBoxStatus
import com.elrinix.linkbox.core.GoxBoxVpnEngine
import com.elrinix.linkbox.core.GoxBoxVpnSdk
import com.elrinix.linkbox.core.config.hasPermission

import io.nekohasekai.libbox.Libbox
import io.nekohasekai.libbox.StatusMessage

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Foreground notification of the VPN service. While the service runs, it also measures the
 * traffic rates once a second and hands them to the engine as status updates.
 */
class GoxBoxServiceNotification(
    private val status: MutableLiveData<GoxBoxStatus>,
    private val service: Service,
) {
    companion object {
        private const val CHANNEL_ID = "goxbox_vpn_service"
        private const val NOTIFICATION_ID = 1

        /**
         * FLAG_IMMUTABLE is required for PendingIntents from API 31, and UPDATE_CURRENT updates
         * the extras of an existing matching intent.
         */
        val flags: Int = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE

        /**
         * Before API 33, posting notifications needs no runtime permission.
         */
        fun hasNotificationPermission(): Boolean =
            Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                hasPermission(GoxBoxVpnEngine.application, Manifest.permission.POST_NOTIFICATIONS)
    }

    private var speedJob: Job? = null
    private var builder: NotificationCompat.Builder? = null

    fun show(profileName: String, @StringRes textId: Int) {
        val notificationManager = NotificationManagerCompat.from(service)
        // The system keeps one channel per id, so repeated show calls reuse the same channel.
        notificationManager.createNotificationChannel(
            NotificationChannelCompat.Builder(CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_LOW)
                .setName(GoxBoxVpnEngine.provideApplicationName().ifEmpty { CHANNEL_ID })
                .build()
        )
        // The stop action targets this same service class, carrying the close action string.
        val stop = Intent(service, service.javaClass).setAction("com.elrinix.linkbox.cor.vp.SERVICE_CLOSE")
        // setOnlyAlertOnce keeps the per-second text updates silent.
        val builder = NotificationCompat.Builder(service, CHANNEL_ID)
            .setShowWhen(false)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setSmallIcon(R.drawable.ic_stat_name)
            .setContentTitle(profileName.ifEmpty { GoxBoxVpnEngine.provideApplicationName() })
            .setContentText(service.getString(textId))
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .addAction(0, service.getString(R.string.vpn_stop), PendingIntent.getService(service, 0, stop, flags))
        // runCatching covers a target class that cannot be resolved; the notification is then
        // shown without a tap action.
        runCatching { GoxBoxVpnEngine.targetClass }.getOrNull()?.let { target ->
            builder.setContentIntent(PendingIntent.getActivity(service, 0, Intent(service, target), flags))
        }
        service.startForeground(NOTIFICATION_ID, builder.build())
        this.builder = builder
    }

    @Synchronized
    fun start() {
        // Cancelling any earlier job first leaves exactly one sampling loop even when start is
        // called again.
        speedJob?.cancel()
        speedJob = CoroutineScope(Dispatchers.IO).launch {
            var last = readTotals()
            while (isActive) {
                delay(1000L)
                val current = readTotals()
                // Rates are reported only while the status is Started, but last moves on every
                // second, so each delta still spans one interval.
                if (last != null && current != null && status.value == GoxBoxStatus.Started) {
                    val message = StatusMessage().apply {
                        // Pairs are (rx, tx), so uplink comes from sent bytes and downlink from
                        // received bytes; received totals rising from 1,000,000 to 1,250,000 in
                        // one second give downlink 250000, and a counter that goes down gives 0.
                        uplink = (current.second - last.second).coerceAtLeast(0L)
                        downlink = (current.first - last.first).coerceAtLeast(0L)
                    }
                    GoxBoxVpnEngine.instance.notifyVpnStatusUpdate(message)
                    showSpeed(message)
                }
                last = current
            }
        }
    }

    @Synchronized
    fun close() {
        speedJob?.cancel()
        speedJob = null
        // STOP_FOREGROUND_REMOVE takes the notification down as well as leaving the foreground
        // state.
        ServiceCompat.stopForeground(service, ServiceCompat.STOP_FOREGROUND_REMOVE)
    }

    // Up and down speed and the session's remaining time, in place of the status text.
    private fun showSpeed(message: StatusMessage) {
        // Returns when show has not stored a builder yet or notifications are not permitted.
        val builder = builder?.takeIf { hasNotificationPermission() } ?: return
        val remaining = GoxBoxConfig.formatTime(GoxBoxVpnSdk.runtimeState.value.sessionRemainingMs)
        builder.setContentText("↑ ${Libbox.formatBytes(message.uplink)}/s  ↓ ${Libbox.formatBytes(message.downlink)}/s  $remaining")
        // Posting under the same id replaces the foreground notification instead of adding a
        // second one.
        NotificationManagerCompat.from(service).notify(NOTIFICATION_ID, builder.build())
    }

    // Device-wide received and sent bytes; null where the counters are unsupported.
    private fun readTotals(): Pair<Long, Long>? {
        // The counters are device-wide, so the rates include the traffic of every app, not only
        // the VPN's.
        val rx = TrafficStats.getTotalRxBytes()
        val tx = TrafficStats.getTotalTxBytes()
        return if (rx < 0 || tx < 0) null else rx to tx
    }
}
