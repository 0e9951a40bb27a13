package com.elrinix.linkbox.core.services

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.MutableLiveData

import com.elrinix.linkbox.common.bean.GoxBoxStatus
import com.elrinix.linkbox.core.GoxBoxVpnEngine

import io.nekohasekai.libbox.Notification

import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

open class GoxBoxBaseService {
    private var status = MutableLiveData(GoxBoxStatus.Stopped)
    private lateinit var service: Service

    companion object {
        fun start() {
            // Blocks the calling thread until the intent is built.
            val intent = runBlocking {
                withContext(Dispatchers.IO) {
                    Intent(GoxBoxVpnEngine.application, GoxBoxService::class.java)
                }
            }
            ContextCompat.startForegroundService(GoxBoxVpnEngine.application, intent)
        }
    }

    @OptIn(DelicateCoroutinesApi::class)
    fun requestStopService() {
        GlobalScope.launch(Dispatchers.IO) {
            // LiveData.value may only be set on the main thread, so the status check and update
            // run there.
            withContext(Dispatchers.Main) {
                if (!startRequested) {
                    // The service is stopped only when no start is pending and it is neither
                    // starting nor running.
                    if (status.value != GoxBoxStatus.Starting && status.value != GoxBoxStatus.Started) {
                        status.value = GoxBoxStatus.Stopped
                        service.stopSelf()
                    }
                }
            }
        }
    }

    private suspend fun sendNotification(notification: Notification, builder: NotificationCompat.Builder) {
        withContext(Dispatchers.Main) {
            GoxBoxVpnEngine.notification.createNotificationChannel(
                NotificationChannel(
                    notification.identifier, notification.typeName, NotificationManager.IMPORTANCE_HIGH
                )
            )
            GoxBoxVpnEngine.notification.notify(notification.typeID, builder.build())
        }
    }

    @OptIn(DelicateCoroutinesApi::class)
    private fun startTrafficLimitPolicyIfNeeded(
        config: GoxBoxVpnEngine.TrafficLimitConfig,
        baselineSnapshot: TrafficSnapshot,
        limitBytes: Long,
        limitState: GoxBoxVpnEngine.TrafficLimitState
    ) {
        // Any config other than Enabled leaves no polling job running.
        if (config !is GoxBoxVpnEngine.TrafficLimitConfig.Enabled) {
            return
        }
        GlobalScope.launch {
            // A zero or negative delay starts polling at once.
            if (config.enforceDelayMs > 0) {
                delay(config.enforceDelayMs)
            }
            // Poll session usage until the service stops or usage can no longer be computed
            while (isActive && status.value == GoxBoxStatus.Started) {
                // A null usage ends the loop for good.
                val usedBytes = computeSessionUsedBytes(baselineSnapshot) ?: break
                // The event fires again on every poll while usage stays at or over the limit.
                if (usedBytes >= limitBytes) {
                    GoxBoxVpnEngine.instance.notifyTrafficLimitReached(
                        GoxBoxVpnEngine.TrafficLimitEvent(
                            GoxBoxVpnEngine.TrafficLimitTrigger.SESSION_LIMIT_REACHED, limitState, usedBytes
                        )
                    )
                }
                // The interval never drops below 200 ms, so a configured 50 ms waits 200 ms.
                delay(config.checkIntervalMs.coerceAtLeast(200L))
            }
        }
    }
}
