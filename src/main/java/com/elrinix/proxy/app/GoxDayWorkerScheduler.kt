/*
 * Schedules or cancels one periodic DayWorker under a fixed unique name. Both entry points first
 * make sure WorkManager is available, initializing it with a default configuration when
 * getInstance throws. The period and the first delay are read from remote config at the moment
 * schedule is called.
 */
package com.elrinix.proxy.app

import android.content.Context

import androidx.work.Configuration
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager

import com.elrinix.linkapi.api.GoxApiRemoteConfig

import java.util.concurrent.TimeUnit

/**
 * 每日提醒通知调度器。
 *
 * 调度之前确保 WorkManager 已初始化（避免 IllegalStateException）。
 */
object GoxDayWorkerScheduler {

    private const val UNIQUE_WORK_NAME = "daily_reminder_work"

    /**
     * 若 WorkManager 未初始化则以默认配置手动初始化。
     */
    private fun ensureWorkManagerInitialized(context: Context) {
        val applicationContext = context.applicationContext
        try {
            WorkManager.getInstance(applicationContext)
        } catch (_: IllegalStateException) {
            try {
                // initialize throws if WorkManager was set up after the failed getInstance, so
                // that exception is swallowed as well.
                WorkManager.initialize(
                    applicationContext,
                    Configuration.Builder()
                        .build()
                )
            } catch (_: IllegalStateException) {}
        }
    }

    /**
     * 调度每日提醒通知。
     * 间隔和首次延迟均取远程配置的 localNotifyTime（分钟）。
     */
    fun schedule(context: Context) {
        ensureWorkManagerInitialized(context)
        val periodMinutes = GoxApiRemoteConfig.getInstance()
            .currentConfig.localNotifyTime
        // Period and initial delay are both localNotifyTime minutes; for example, 1440 gives a
        // first reminder one day after scheduling and then one each day. WorkManager raises
        // periods below 15 minutes to its minimum.
        val request = PeriodicWorkRequest.Builder(
            DayWorker::class.java,
            periodMinutes, TimeUnit.MINUTES
        )
            .setInitialDelay(periodMinutes, TimeUnit.MINUTES)
            .setConstraints(Constraints.Builder().build())
            .build()
        // UPDATE applies the new request to existing work of the same name, so repeated schedule
        // calls never create duplicates.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            UNIQUE_WORK_NAME,
            ExistingPeriodicWorkPolicy.UPDATE,
            request
        )
    }

    /**
     * 取消定时通知。
     */
    fun cancel(context: Context) {
        ensureWorkManagerInitialized(context)
        WorkManager.getInstance(context).cancelUniqueWork(UNIQUE_WORK_NAME)
    }
}
