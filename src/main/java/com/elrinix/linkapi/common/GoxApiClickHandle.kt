/*
 * Counts clicks on views that are neither connect nor node targets, and notifies a listener when
 * that count reaches a remotely configured threshold. trackInterfaceClick walks up the clicked
 * view's ancestors to find a String tag and classify the click; only the non-connect case reaches
 * handleNonConnectClick. The counters are atomic fields that are loaded once from prefs on first
 * use. They are written back to prefs by a task scheduled 300 ms after each counted click, and
 * immediately on reset or when the threshold is reached.
 */
package com.elrinix.linkapi.common

import android.view.View
import com.elrinix.linkapi.api.GoxApiRemoteConfig
import com.elrinix.linkapi.api.utils.GoxApiPrefs
import com.elrinix.linkapi.api.utils.GoxApiTaskScheduler
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * Description: 阈值点击统计管理器，负责非连接点击的阈值统计
 */
internal object GoxApiClickHandle {

    interface OnClickThresholdReachedListener {
        fun onNonConnectClickReached()
        fun onNodeClickReached()
    }

    /**
     * Marked volatile because it can be set from any thread and is read when the threshold is
     * reached.
     */
    @Volatile
    private var clickThresholdListener: OnClickThresholdReachedListener? = null
    /**
     * Set before the stored counts are read, so the load happens at most once per process. A read
     * that throws is swallowed by runCatching and is not retried.
     */
    private val clickCountInitialized = AtomicBoolean(false)
    private val nonConnectClickCount = AtomicInteger(0)
    private val nodeClickCount = AtomicInteger(0)

    /**
     * 设置阈值达成监听器
     */
    fun setThresholdListener(listener: OnClickThresholdReachedListener?) {
        clickThresholdListener = listener
    }

    /**
     * 重置阈值计数
     */
    fun resetThresholdCounts() {
        ensureStoredClickCountsLoaded()
        nonConnectClickCount.set(0)
        nodeClickCount.set(0)
        persistClickCountsImmediately()
    }

    private fun ensureStoredClickCountsLoaded() {
        if (clickCountInitialized.get()) return
        if (!clickCountInitialized.compareAndSet(false, true)) return
        runCatching {
            val prefs = GoxApiPrefs.getInstance()
            // Negative stored values are clamped to 0.
            nonConnectClickCount.set(prefs.pfNonConnectClickCount.coerceAtLeast(0))
            nodeClickCount.set(prefs.pfNodeClickCount.coerceAtLeast(0))
        }
    }

    internal fun trackInterfaceClick(view: View?) {
        val sourceView = view ?: return
        ensureStoredClickCountsLoaded()
        val clickTag = resolveClickTag(sourceView)
        // Prefix matching ignores case, so a tag of "tag_x" is CONNECT, "Node_2" is NODE, and a
        // missing tag or "btn" is NON_CONNECT.
        val clickType = when {
            clickTag?.startsWith("TAG_", ignoreCase = true) == true -> ClickType.CONNECT
            clickTag?.startsWith("node_", ignoreCase = true) == true -> ClickType.NODE
            else -> ClickType.NON_CONNECT
        }
        // 只有非连接点击会立即累计；CONNECT / NODE 在这里不计数。
        when (clickType) {
            ClickType.NON_CONNECT -> handleNonConnectClick()
            ClickType.CONNECT,
            ClickType.NODE -> Unit
        }
    }

    /**
     * Only String tags count. For example, a button tagged "btn" inside a parent tagged "node_3"
     * returns "node_3"; if no ancestor has a TAG_ or node_ prefix, the nearest non-empty tag
     * ("btn") is returned. The walk stops at the first parent that is not a View.
     */
    private fun resolveClickTag(view: View?): String? {
        var current: View? = view
        var directText: String? = null
        while (current != null) {
            val text = current.tag as? String
            if (!text.isNullOrEmpty()) {
                // 沿父视图向上查找，连接/节点 tag 优先；否则返回最近的一个 tag。
                if (text.startsWith("TAG_", ignoreCase = true) ||
                    text.startsWith("node_", ignoreCase = true)
                ) {
                    return text
                }
                if (directText == null) directText = text
            }
            current = current.parent as? View
        }
        return directText
    }

    private fun handleNonConnectClick() {
        val threshold = GoxApiRemoteConfig.getInstance().currentConfig.nonConnectClickTimes.coerceAtLeast(0)
        // A threshold of 0 or less disables counting entirely, so the counter is not even
        // incremented.
        if (threshold <= 0) return
        val currentCount = nonConnectClickCount.incrementAndGet()
        schedulePersistedClickCounts()
        // With a threshold of 3, the third click gets a count of 3. The counter is then reset to 0
        // and persisted before the listener fires, so the stored value is already 0 during the
        // callback.
        if (currentCount >= threshold) {
            nonConnectClickCount.set(0)
            persistClickCountsImmediately()
            clickThresholdListener?.onNonConnectClickReached()
        }
    }

    private fun schedulePersistedClickCounts() {
        GoxApiTaskScheduler.start("GoXVPNclick", 300L) {
            persistClickCountsImmediately()
        }
    }

    /**
     * Both counters are written together, and any prefs failure is swallowed.
     */
    private fun persistClickCountsImmediately() {
        runCatching {
            val prefs = GoxApiPrefs.getInstance()
            prefs.pfNonConnectClickCount = nonConnectClickCount.get().coerceAtLeast(0)
            prefs.pfNodeClickCount = nodeClickCount.get().coerceAtLeast(0)
        }
    }

    private enum class ClickType {
        CONNECT,
        NODE,
        NON_CONNECT,
    }
}
