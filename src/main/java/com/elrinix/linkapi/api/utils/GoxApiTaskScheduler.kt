package com.elrinix.linkapi.api.utils

import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object GoxApiTaskScheduler {

    // 使用 SupervisorJob 来确保子协程失败不会影响整个作用域
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    // 存储创建的任务，通过名字来管理
    private val tasks: ConcurrentHashMap<String, Job> = ConcurrentHashMap()

    /**
     * 启动一个延迟任务
     * @param name 任务名称，用于任务的唯一标识
     * @param delayMillis 延迟时间，以毫秒为单位
     * @param task 要执行的任务逻辑
     */
    fun start(name: String, delayMillis: Long, task: () -> Unit) {
        // Keeps at most one job per name: a new start replaces the pending one, and the old job's
        // finally removes only its own entry.
        cancel(name) // 启动新任务前取消任何同名任务

        val job = scope.launch {
            try {
                // Cancelling during the delay skips task but still runs finally; zero or negative
                // delay proceeds at once.
                delay(delayMillis) // 延迟
                // 切换到主线程执行任务
                withContext(Dispatchers.Main) {
                    task() // 延迟结束后执行任务
                }
            } finally {
                // 任务结束后移除，仅当记录的仍是本任务时
                tasks.remove(name, coroutineContext.job)
            }
        }
        tasks[name] = job // 保存任务
    }

    /**
     * 取消指定名称的任务
     * @param name 任务名称
     */
    fun cancel(name: String) {
        tasks[name]?.cancel() // 取消任务
        tasks.remove(name) // 从任务列表中移除
    }

    /**
     * 取消所有任务
     */
    fun cancelAll() {
        tasks.values.forEach { it.cancel() } // 取消所有任务
        tasks.clear() // 清空任务列表
    }

    /**
     * 查询任务是否正在运行
     * @param name 任务名称
     * @return 如果任务仍在运行则返回 true，否则返回 false
     */
    fun isRunning(name: String): Boolean {
        // A finished or cancelled job gives false even while its entry is still stored.
        return tasks[name]?.isActive == true // 如果任务存在且处于活跃状态，则返回 true
    }
}
