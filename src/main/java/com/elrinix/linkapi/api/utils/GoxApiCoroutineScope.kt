package com.elrinix.linkapi.api.utils

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * GoxApiCoroutineScope is a singleton object responsible for managing coroutine scopes
 * for both main-thread (UI) tasks and background tasks.
 *
 * This object provides methods for running tasks on the main or background threads,
 * utilizing Kotlin Coroutines. It includes a shared exception handler that prints
 * coroutine exceptions. The main and background scopes are managed by separate Jobs,
 * allowing for independent task cancellation.
 *
 * Functions for running tasks and canceling tasks are provided with both immediate
 * and delayed execution capabilities.
 */
object GoxApiCoroutineScope {

    /**
     * Each scope has its own SupervisorJob, so a failed task does not cancel its siblings, and
     * cancelling one scope leaves the other running.
     */
    private val mainJob = SupervisorJob()
    private val defaultJob = SupervisorJob()

    /**
     * Uncaught exceptions from launched tasks end up here and are only printed, so they do not
     * reach the thread's default handler.
     */
    private val exceptionHandler = CoroutineExceptionHandler { _, exception ->
        exception.printStackTrace()
    }

    /**
     * Dispatchers.Main needs the Android main looper to be available.
     */
    private val mainScope = CoroutineScope(mainJob + Dispatchers.Main + exceptionHandler)
    private val defaultScope = CoroutineScope(defaultJob + Dispatchers.Default + exceptionHandler)

    /**
     * Launches a suspending block of code on the main thread (UI thread).
     * This method should be used for UI-related tasks that need to be executed on the main thread
     * (e.g., updating views, interacting with the UI, etc.).
     *
     * @param block The suspending block of code to execute on the main thread.
     */
    @JvmStatic
    fun runOnMain(block: suspend () -> Unit) {
        // The Job is not returned, so this task can only be stopped through cancelMainTasks or
        // cancelAll.
        mainScope.launch {
            block()
        }
    }

    /**
     * Launches a suspending block of code on the background thread (Default dispatcher).
     * This method should be used for long-running or non-UI tasks that should not block the main thread
     * (e.g., data processing, file I/O, network calls, etc.).
     *
     * @param block The suspending block of code to execute on the background thread.
     */
    @JvmStatic
    fun runOnBackground(block: suspend () -> Unit) {
        defaultScope.launch {
            block()
        }
    }

    /**
     * Cancels all coroutines launched with the `mainScope`.
     * The `mainJob` itself stays active, so new tasks can still be launched.
     *
     * Use this method when you need to cancel tasks related to UI operations.
     */
    @JvmStatic
    fun cancelMainTasks() {
        // cancelChildren is used rather than cancel, which keeps mainJob active; a cancelled
        // parent would make every later launch start already cancelled.
        mainJob.cancelChildren()
    }

    /**
     * Cancels all coroutines launched with the `defaultScope`.
     * The `defaultJob` itself stays active, so new tasks can still be launched.
     *
     * Use this method when you need to cancel tasks related to background operations.
     */
    @JvmStatic
    fun cancelBackgroundTasks() {
        defaultJob.cancelChildren()
    }

    /**
     * Launches a suspending block of code on the main thread with a delay.
     * This method should be used for UI-related tasks that need to be executed after a certain delay
     * on the main thread (e.g., updating views after a specific period, etc.).
     *
     * @param delayMillis The delay time in milliseconds before executing the block.
     * @param block The suspending block of code to execute on the main thread.
     */
    @JvmStatic
    fun runDelayedOnMain(delayMillis: Long, block: suspend () -> Unit) {
        mainScope.launch {
            // delay is cancellable, so cancelling during the wait means block never runs.
            delay(delayMillis)
            block()
        }
    }

    /**
     * Launches a suspending block of code on the background thread with a delay.
     * This method should be used for long-running or non-UI tasks that should be delayed before execution
     * (e.g., data processing, file I/O, network calls, etc.).
     *
     * @param delayMillis The delay time in milliseconds before executing the block.
     * @param block The suspending block of code to execute on the background thread.
     */
    @JvmStatic
    fun runDelayedOnBackground(delayMillis: Long, block: suspend () -> Unit) {
        defaultScope.launch {
            // If defaultJob's children are cancelled during this delay, block is skipped.
            delay(delayMillis)
            block()
        }
    }

    /**
     * Convenience method to cancel all main and background tasks.
     * This method cancels the children of both the mainJob and defaultJob.
     *
     * Use this method when you need to cancel both UI and background tasks.
     */
    @JvmStatic
    fun cancelAll() {
        // The two jobs are independent, so the order of these calls does not matter.
        cancelMainTasks()
        cancelBackgroundTasks()
    }
}
