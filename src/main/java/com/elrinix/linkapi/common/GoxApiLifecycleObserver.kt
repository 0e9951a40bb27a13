/*
 * Tracks activity callbacks and owner-level start/stop to log screen views and exits, app
 * foreground and background, and a session heartbeat every 4 minutes. Shared state lives in
 * volatile companion fields: the current screen name, the foregroundReported flag, and weak
 * references to the foreground activity and any fullscreen ad activity. The foreground event is
 * reported once by whichever comes first, onActivityStarted or onStart, and only onStop clears the
 * flag, stops the heartbeat and logs the background event. Activities whose class names mark them
 * as fullscreen ads are tracked apart and never change the screen name or the foreground activity.
 */
package com.elrinix.linkapi.common

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.elrinix.linkapi.api.GoxApiCoreApp
import com.elrinix.linkapi.api.analytics.GoxApiAFManager
import com.elrinix.linkapi.api.request.GoxApiRepository
import com.elrinix.linkbox.common.event.GoxBoxEventCenter
import com.elrinix.linkbox.common.event.data.GoxBoxLifeObserverEvent
import com.elrinix.linkbox.core.GoxBoxVpnEngine
import com.calrifen.sslog.SSLogApi
import com.calrifen.sslog.model.common.ActionResult
import com.calrifen.sslog.model.vpn.VPNCoreAction
import java.lang.ref.WeakReference
import java.util.LinkedList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Description: 全局 Lifecycle 观察器，记录当前屏幕并识别 VPN 首页
 */
internal class GoxApiLifecycleObserver : Application.ActivityLifecycleCallbacks, DefaultLifecycleObserver {
    companion object {
        // 前台会话心跳间隔：4 分钟
        private const val SESSION_HEARTBEAT_INTERVAL_MS = 4 * 60 * 1000L

        @Volatile
        private var currentScreenNameValue = ""

        @Volatile
        private var pendingBackgroundReason = ""

        @Volatile
        private var foregroundReported = false

        @Volatile
        private var foregroundActivityRef: WeakReference<Activity>? = null

        @Volatile
        private var fullscreenAdActivityRef: WeakReference<Activity>? = null

        private val mainHandler = Handler(Looper.getMainLooper())
        /**
         * The state is checked twice, once here and again after the queue size is read on IO,
         * because the app may go to the background in between. Each run re-posts itself, so the
         * heartbeat repeats until stopSessionHeartbeat removes it.
         */
        private val sessionHeartbeatRunnable = Runnable {
            if (!foregroundReported || GoxApiCoreApp.bBackState) return@Runnable
            GlobalScope.launch(Dispatchers.IO) {
                val queueSize = GoxApiRepository.pendingAnalyticsQueueSize()
                if (!foregroundReported || GoxApiCoreApp.bBackState) return@launch
                SSLogApi.basic.trackSessionHeartbeat(queueSize)
                postSessionHeartbeat()
            }
        }

        fun currentScreenName(): String = currentScreenNameValue

        /**
         * Returns null if the reference was collected, the activity is finishing or destroyed, or
         * it is an ad activity.
         */
        fun currentForegroundActivity(): Activity? {
            val activity = foregroundActivityRef?.get() ?: return null
            if (activity.isFinishing || activity.isDestroyed) return null
            if (isFullscreenAdActivityName(activity.javaClass.name)) return null
            return activity
        }

        private fun isFullscreenAdActivityName(name: String): Boolean =
            name == "com.google.android.gms.ads.AdActivity" ||
                name.startsWith("com.yandex.mobile.ads.")

        /**
         * The reference is cleared first, so each ad activity is consumed by one call. The result
         * is true when a finish was run or posted, and also when an exception is caught. The
         * finish runs directly on the main thread, or is posted otherwise; it rechecks the
         * activity's state because a posted action may run later.
         */
        fun finishFullscreenAdActivityIfAlive(): Boolean = runCatching {
            val activity = fullscreenAdActivityRef?.get()
            fullscreenAdActivityRef = null
            if (activity == null) return false
            if (activity.isFinishing || activity.isDestroyed) return false
            val finishAction = {
                runCatching { if (!activity.isFinishing && !activity.isDestroyed) activity.finish() }
            }
            if (Looper.myLooper() == Looper.getMainLooper()) finishAction() else mainHandler.post { finishAction() }
            true
        }.getOrElse { e -> e.printStackTrace(); true }

        /**
         * The foregroundReported guard makes repeated calls no-ops until onStop clears it. The
         * pending background reason is also cleared here.
         */
        private fun reportAppForegroundIfNeeded(screenName: String) {
            if (foregroundReported) return
            foregroundReported = true
            GoxApiCoreApp.bBackState = false
            pendingBackgroundReason = ""
            SSLogApi.basic.trackAppForeground(screenName = screenName)
            GoxApiAFManager.trackAppSession(GoxApiCoreApp.instance)
            startSessionHeartbeat()
        }

        private fun startSessionHeartbeat() {
            // Removing any pending callback before posting keeps at most one heartbeat queued.
            mainHandler.removeCallbacks(sessionHeartbeatRunnable)
            postSessionHeartbeat()
        }

        private fun stopSessionHeartbeat() {
            mainHandler.removeCallbacks(sessionHeartbeatRunnable)
        }

        private fun postSessionHeartbeat() {
            mainHandler.removeCallbacks(sessionHeartbeatRunnable)
            mainHandler.postDelayed(sessionHeartbeatRunnable, SESSION_HEARTBEAT_INTERVAL_MS)
        }

        /**
         * A delay of 0 or less runs the action at once on the main thread and posts it from other
         * threads. Any positive delay always posts, even when called on the main thread.
         */
        fun postToMainThread(delayMs: Long, action: () -> Unit) {
            if (delayMs <= 0L) {
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    action()
                    return
                }
                mainHandler.post { action() }
                return
            }
            mainHandler.postDelayed({ action() }, delayMs)
        }
    }

    /**
     * Holds weak references to the activities that are still alive, so onActivityDestroyed can
     * tell when the last one is gone.
     */
    private val appPages = LinkedList<WeakReference<Activity>>()

    private var currentActivity: Activity? = null

    override fun onCreate(owner: LifecycleOwner) {
        super.onCreate(owner)
    }

    override fun onStart(owner: LifecycleOwner) {
        super.onStart(owner)
        // runCatching keeps a failure in logging or event posting from propagating out of the
        // lifecycle callback.
        runCatching {
            reportAppForegroundIfNeeded(currentScreenName())
            // 发送事件给外部
            GoxBoxEventCenter.post(GoxBoxLifeObserverEvent(false))
        }
    }

    override fun onResume(owner: LifecycleOwner) {
        super.onResume(owner)
    }

    override fun onPause(owner: LifecycleOwner) {
        super.onPause(owner)
    }

    override fun onStop(owner: LifecycleOwner) {
        super.onStop(owner)
        runCatching {
            // APP 停到后台时只发 app_background；
            // foregroundReported / bBackState 也只在 onStop 重置，不由 Activity 退栈触发。
            foregroundReported = false
            GoxApiCoreApp.bBackState = true
            stopSessionHeartbeat()
            // A blank pending reason becomes "close", and it is cleared so each reason is used for
            // only one background event. The event is then posted with true, which mirrors the
            // false sent from onStart.
            val reason = pendingBackgroundReason.ifBlank { "close" }
            pendingBackgroundReason = ""
            SSLogApi.basic.trackAppBackground(currentScreen = currentScreenName(), backgroundReason = reason)
            GoxBoxEventCenter.post(GoxBoxLifeObserverEvent(true))
        }
    }

    override fun onDestroy(owner: LifecycleOwner) {
        super.onDestroy(owner)
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        // The VPN-home check sits in its own try block, so a failure here does not skip it.
        try {
            // 把Activity页面添加进来
            appPages.add(WeakReference(activity))
            if (isFullscreenAdActivity(activity)) {
                fullscreenAdActivityRef = WeakReference(activity)
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        }

        try {
            // 记录当前是否位于BOX的首页
            if (isVpnHome(activity)) {
                // This sets the screen name at creation; onActivityStarted then sets it again for
                // the same activity.
                currentScreenNameValue = activity.javaClass.simpleName
                // VPN 首页作为核心动作打点
                SSLogApi.basic.trackCoreAction(
                    actionName = VPNCoreAction.VPN_HOME,
                    actionResult = ActionResult.SUCCESS,
                    durationMs = 0L,
                )
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    private fun removeTrackedPages(activity: Activity) {
        try {
            val iterator = appPages.iterator()
            while (iterator.hasNext()) {
                val item = iterator.next()
                // Entries whose activity has already been collected are pruned in the same pass.
                if (item.get() == null || item.get() == activity) {
                    iterator.remove()
                }
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    override fun onActivityDestroyed(activity: Activity) {
        try {
            // 把经过的页面栈移除，列表全部为空时清空当前页面记录
            removeTrackedPages(activity)
            // The screen name is cleared only once no tracked activity remains.
            if (appPages.isEmpty()) {
                currentActivity = null
                currentScreenNameValue = ""
            }
            if (foregroundActivityRef?.get() == activity) foregroundActivityRef = null
            if (isFullscreenAdActivity(activity) && fullscreenAdActivityRef?.get() == activity) {
                fullscreenAdActivityRef = null
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    /**
     * Resumed ad activities are kept apart, so currentForegroundActivity keeps pointing at the
     * page underneath the ad.
     */
    override fun onActivityResumed(activity: Activity) {
        if (isFullscreenAdActivity(activity)) {
            fullscreenAdActivityRef = WeakReference(activity)
        } else {
            foregroundActivityRef = WeakReference(activity)
        }
    }

    private fun isFullscreenAdActivity(activity: Activity): Boolean =
        isFullscreenAdActivityName(activity.javaClass.name)

    override fun onActivityPaused(activity: Activity) {
    }

    /**
     * On a cold start this call usually reports the foreground event first, with the entry
     * screen's name, so the later onStart finds foregroundReported already set.
     */
    override fun onActivityStarted(activity: Activity) {
        if (isFullscreenAdActivity(activity)) return
        val entryScreen = activity.javaClass.simpleName
        currentScreenNameValue = entryScreen
        reportAppForegroundIfNeeded(entryScreen)
        SSLogApi.basic.trackScreenView(entryScreen)
    }

    override fun onActivityStopped(activity: Activity) {
        if (isFullscreenAdActivity(activity)) return
        // The class name is captured now because the delayed action may run after the activity has
        // been destroyed.
        val exitScreen = activity.javaClass.simpleName
        // The process onStop comes 700 ms after the last pause, so a check 700 ms after this stop
        // runs after it: if it set bBackState, the exit is logged as "close". Otherwise the next
        // activity has started, and it is logged as "navigate".
        postToMainThread(700L) {
            // 延迟后再读取前后台状态，用来区分切到后台和页面跳转。
            SSLogApi.basic.trackScreenExit(
                screenName = exitScreen,
                exitAction = if (GoxApiCoreApp.bBackState) "close" else "navigate",
            )
        }
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
    }


    /**
     * Matches on the exact class the engine exposes, not subclasses. Any exception while reading
     * it counts as not the home page.
     */
    private fun isVpnHome(activity: Activity): Boolean {
        return try {
            GoxBoxVpnEngine.targetClass == activity.javaClass
        } catch (ignored: Throwable) {
            false
        }
    }
}
