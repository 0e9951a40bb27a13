/*
 * Coordinates ad loads per SceneType, routing each load to the matching Yandex singleton and
 * tracking it with a CompletableDeferred. A load's listener, or an exception thrown while starting
 * it, completes the deferred. Only the first completion calls finishInflight, which lowers the
 * shared counter, removes the map entry under loadMutex and reports on a flow whether all tracked
 * loads have finished. Subclasses supply the remaining GoxApiAdPlatform methods and
 * sourceIdChanged.
 */
package com.elrinix.linkapi.ads

import android.content.Context
import com.elrinix.linkapi.ads.yandex.GoxApiYandexInterstitial
import com.elrinix.linkapi.ads.yandex.GoxApiYandexNative
import com.elrinix.linkapi.ads.yandex.GoxApiYandexOpen
import com.elrinix.linkapi.ads.yandex.GoxApiYandexRewarded
import com.elrinix.linkapi.api.GoxApiConfig
import com.elrinix.linkapi.api.data.SceneType
import java.util.EnumMap
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

abstract class GoxApiAdPlatformBase : GoxApiAdPlatform {
    /**
     * SupervisorJob keeps one failed coroutine from cancelling the whole scope, and
     * Dispatchers.Main runs these coroutines on the UI thread.
     */
    internal val adScope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    var timeoutMillis: Long = 20_000

    internal val loadMutex = Mutex()
    /**
     * Holds at most one pending deferred per scene type; the removal below happens under
     * loadMutex.
     */
    internal val inflightLoads = EnumMap<SceneType, CompletableDeferred<Boolean>>(SceneType::class.java)
    internal val inflightCount = AtomicInteger(0) // 当前正在等待结果的 load 总数

    /**
     * Last value sent on the flow. It starts true, so no true is emitted until a false has been,
     * and repeated values are not emitted.
     */
    internal var currentValue: Boolean = true
    internal val _allInflightLoadsFinished = MutableSharedFlow<Boolean>()
    val allInflightLoadsFinished: SharedFlow<Boolean> = _allInflightLoadsFinished.asSharedFlow()

    fun hasLoadingAd(): Boolean = inflightCount.get() > 0

    abstract fun sourceIdChanged(context: Context)

    internal fun startUnderlyingLoad(context: Context, type: SceneType, deferred: CompletableDeferred<Boolean>) {
        try {
            val listener = object : GoxApiConfig.OnGpLoadListener {
                override fun load() {

                    // complete returns true only for the first caller, so a late second callback
                    // cannot lower the count twice.
                    if (deferred.complete(true)) {
                        finishInflight(type)
                    }
                }

                override fun fail() {

                    if (deferred.complete(false)) {
                        finishInflight(type)
                    }
                }
            }

            when (type) {
                SceneType.OPEN -> GoxApiYandexOpen.instance.load(context, listener)
                SceneType.INTERS -> GoxApiYandexInterstitial.instance.load(context, listener)
                SceneType.NATIVE -> GoxApiYandexNative.instance.load(context, listener)
                SceneType.REWARD -> GoxApiYandexRewarded.instance.load(context, listener)
            }
        } catch (e: Throwable) {
            // A synchronous throw from a Yandex load counts as a failure, so anyone waiting on the
            // deferred still gets a result.
            if (deferred.complete(false)) {
                finishInflight(type)
            }
        }
    }

    internal fun finishInflight(type: SceneType) {
        val remaining = inflightCount.decrementAndGet()
        // The count drops at once, so hasLoadingAd changes immediately, while the map removal and
        // the emission wait for a main-thread coroutine.
        adScope.launch {
            loadMutex.withLock {
                inflightLoads.remove(type)
            }
            val finished = (remaining <= 0)
            // Example: with two loads pending, the first finish gives remaining 1 and emits false
            // (the value changes from true), and the second gives 0 and emits true. The flow has
            // no replay, so an emission made while nothing is collecting is lost.
            if (currentValue != finished) {
                currentValue = finished
                _allInflightLoadsFinished.emit(finished)
            }
        }
    }
}
