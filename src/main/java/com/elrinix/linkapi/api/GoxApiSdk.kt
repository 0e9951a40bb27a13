/*
 * Routes ad requests from the app to one lazily created ad platform, gated first on remote config
 * and then on user consent. start loads remote config, which leads to listener.ready, then runs
 * the one-time consent flow, whose finish leads to initPlatform. Most load and show methods
 * forward to adPlatform and report fail when none exists yet. Atomic flags keep startup and
 * platform setup to a single run per process, and the volatile companion flags are shared across
 * threads.
 */
package com.elrinix.linkapi.api

import android.app.Activity
import android.app.Application
import android.content.Context
import android.widget.FrameLayout
import android.widget.Toast
import androidx.lifecycle.ProcessLifecycleOwner
import com.elrinix.linkapi.ads.GoxApiAdPlatform
import com.elrinix.linkapi.ads.GoxApiAdPlatformBase
import com.elrinix.linkapi.ads.GoxApiUmp
import com.elrinix.linkapi.ads.yandex.GoxApiYandexPlatform
import com.elrinix.linkapi.api.data.SceneType
import com.elrinix.linkapi.common.GoxApiLifecycleObserver
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.LazyThreadSafetyMode
import kotlin.jvm.JvmStatic

class GoxApiSdk private constructor(): GoxApiAdPlatform {

    companion object {

        const val TAG = "GoxApiSdk"

        @Volatile
        internal var bAdLoadEnabled = true

        @Volatile
        var bInitReady = false

        @JvmStatic
        fun getInstance(): GoxApiSdk {
            return lazyInstance
        }

        /**
         * SYNCHRONIZED lazy means concurrent first calls to getInstance all receive the same
         * object.
         */
        private val lazyInstance: GoxApiSdk by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            GoxApiSdk()
        }
    }

    private var adPlatform: GoxApiAdPlatformBase? = null
    /**
     * Set by the first initPlatform call and cleared again only if setup throws, so a failed setup
     * can be retried.
     */
    private val bSourceInitializeCalled = AtomicBoolean(false)
    /**
     * Set by the first initSourceManager call, so the consent flow runs only once per process.
     */
    private val bInitState = AtomicBoolean(false)

    /**
     * Creates the platform early without initialising it, so loadSource and showSource stop
     * failing on null once this has run.
     */
    internal fun registerLifecycle(application: Application) {
        try {
            val listener = GoxApiLifecycleObserver()
            application.registerActivityLifecycleCallbacks(listener)
            ProcessLifecycleOwner.get().lifecycle.addObserver(listener)
            if (adPlatform == null) {
                adPlatform = GoxApiYandexPlatform()
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    fun start(activity: Activity, listener: GoxApiConfig.OnSSInitListener) {
        try {
            // A later start after ready has fired calls ready at once and skips both remote config
            // and the consent flow.
            if (bInitReady) {
                listener.ready()
                return
            }
            bInitReady = false
            GoxApiRemoteConfig.getInstance().start(GoxApiCoreApp.instance) { success ->
                if (success) {
                    // Only a successful config load tells the platform that source ids may have
                    // changed. A failed load still leads to ready below.
                    adPlatform?.sourceIdChanged(GoxApiCoreApp.instance)
                }
                if (!bInitReady) {
                    bInitReady = true
                    listener.ready()
                }
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        }
        try {
            // Runs even if the remote config call threw, so consent gathering does not depend on
            // config.
            initSourceManager(activity, listener)
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    private fun initSourceManager(
        activity: Activity,
        cb: GoxApiConfig.OnSSInitListener
    ) {
        // Repeat calls only receive finish and do not start another consent request.
        if (bInitState.getAndSet(true)) {
            cb.finish()
            return
        }
        val app = GoxApiCoreApp.instance
        val umpHandler = GoxApiUmp.getInstance(app)
        // Whichever of the two answers comes first finishes; the other is ignored.
        val finished = AtomicBoolean(false)
        umpHandler.gatherConsent(activity) { _ ->
            if (finished.getAndSet(true)) return@gatherConsent
            cb.finish()
            initPlatform(app)
        }
        // Consent already obtained earlier: no need to wait for the form
        if (umpHandler.canRequestAds && !finished.getAndSet(true)) {
            cb.finish()
            initPlatform(app)
        }
    }

    fun umpShowPrivacy(activity: Activity) {
        val umpHandler = GoxApiUmp.getInstance(activity.applicationContext)
        umpHandler.showPrivacyOptionsForm(activity) { error ->
            if (error != null) {
                Toast.makeText(activity, error.message, Toast.LENGTH_SHORT).show()
            }
        }
    }

    override fun initPlatform(context: Context, callback: (() -> Unit)?) {
        try {
            // Example: the second call, with a platform present, sees true from getAndSet and only
            // runs the callback. If the flag was set but adPlatform is null, a platform is created
            // and initialised again.
            if (bSourceInitializeCalled.getAndSet(true) && adPlatform != null) {
                callback?.invoke()
                return
            } else if (adPlatform == null) {
                adPlatform = GoxApiYandexPlatform()
            }
            adPlatform?.initPlatform(context, callback)
        } catch (e: Throwable) {
            e.printStackTrace()
            // Resetting the flag lets the next call try the full setup again instead of only
            // running the callback.
            bSourceInitializeCalled.compareAndSet(true, false)
        }
    }

    override fun bReady(context: Context, type: SceneType): Boolean {
        // Reports false while no platform exists.
        return adPlatform?.bReady(context, type) == true
    }

    override fun loadAndShow(
        activity: Activity,
        type: SceneType,
        callback: GoxApiConfig.OnGpDisplayListener?,
        nativeContainer: FrameLayout?
    ) {
        if (adPlatform == null) {
            callback?.fail()
            return
        }
        adPlatform?.loadAndShow(activity, type, callback, nativeContainer)
    }

    override fun loadNativeAndShow(
        activity: Activity,
        nativeContainer: FrameLayout,
        bHorizontal: Boolean,
        callback: GoxApiConfig.OnGpDisplayListener?
    ) {
        adPlatform?.loadNativeAndShow(activity, nativeContainer, bHorizontal, callback)
    }

    override fun loadSource(context: Context, type: SceneType, callback: GoxApiConfig.OnGpLoadListener?) {
        if (adPlatform == null) {
            callback?.fail()
            return
        }
        adPlatform?.loadSource(context, type, callback)
    }

    override fun showSource(
        activity: Activity,
        type: SceneType,
        callback: GoxApiConfig.OnGpDisplayListener?,
        nativeContainer: FrameLayout?
    ) {
        // Showing is refused while GoxApiCoreApp.bBackState is set, and the caller receives fail
        // instead.
        if (adPlatform == null || GoxApiCoreApp.bBackState) {
            callback?.fail()
            return
        }
        adPlatform?.showSource(activity, type, callback, nativeContainer)
    }

    override fun showNativeSource(
        activity: Activity,
        nativeContainer: FrameLayout,
        bHorizontal: Boolean,
        callback: GoxApiConfig.OnGpDisplayListener?
    ) {
        if (adPlatform == null || GoxApiCoreApp.bBackState) {
            callback?.fail()
            return
        }
        adPlatform?.showNativeSource(activity, nativeContainer, bHorizontal, callback)
    }

    fun bindVpnConnectState(
        activity: Activity,
        bConnected: Boolean,
        callback: GoxApiConfig.OnGpLoadListener? = null
    ) {
        // Turns ad loading back on before setup, so the interstitial load below is not blocked.
        bAdLoadEnabled = true
        initPlatform(activity) {
            // An interstitial is loaded only when bConnected is false. Otherwise the caller gets
            // fail right after setup.
            if (!bConnected) {
                loadSource(
                    activity, SceneType.INTERS,
                    callback
                )
            } else {
                callback?.fail()
            }
        }
    }

    fun refreshLoad(context: Context) {
        try {
            // Preloads native, open and reward ads with no listeners, so results are not reported
            // back. Interstitials are not preloaded here.
            loadSource(context, SceneType.NATIVE)
            loadSource(context, SceneType.OPEN)
            loadSource(context, SceneType.REWARD)
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    fun hasLoadingAd(): Boolean {
        // False when no platform exists.
        return adPlatform?.hasLoadingAd() == true
    }
}
