/*
 * Sets up process-wide state at application start. Locale is applied when the base context is
 * attached and again on configuration changes, and the companion holds shared fields and a lazily
 * built request cache. onCreate runs initialisation in four guarded groups, then reports one
 * cold-start event. A failure in a group is caught and printed so later groups still run, and only
 * the first failing group's name is reported.
 */
package com.elrinix.linkapi.api

import android.app.Application
import android.content.Context
import android.content.res.Configuration
import com.elrinix.linkapi.api.analytics.GoxApiAFManager
import com.elrinix.linkapi.api.analytics.GoxApiLogBridge
import com.elrinix.linkapi.api.country.GoxApiWorld
import com.elrinix.linkapi.api.data.GoxApiNode
import com.elrinix.linkapi.api.request.GoxApiNetworkManager
import com.elrinix.linkapi.api.request.bean.GoxApiUserInfo
import com.elrinix.linkapi.common.cache.CacheManager
import com.elrinix.linkapi.common.cache.SpCacheStore
import com.elrinix.linkapi.common.utils.GoxApiLocalStore
import com.elrinix.linkbox.core.GoxBoxVpnEngine
import com.calrifen.sslog.AppUtils
import com.calrifen.sslog.SSLogApi
import com.calrifen.sslog.model.common.AppStartType

open class GoxApiCoreApp : Application() {


    companion object {
        const val TAG = "GoxApiCoreApp"
        @JvmField
        var localNode: GoxApiNode? = null
        @JvmField
        var bBackState = false
        @JvmField
        var userInfo: GoxApiUserInfo? = null
        /**
         * Assigned in onCreate; any read before then throws UninitializedPropertyAccessException,
         * including the first access of cacheManager.
         */
        @Volatile
        lateinit var instance: Application


        /**
         * Built once on first access and reused; entries are stored in the private reqcache
         * preferences file of instance.
         */
        val cacheManager: CacheManager by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            val prefs = instance.getSharedPreferences(
                "reqcache",
                Context.MODE_PRIVATE
            )
            return@lazy CacheManager(
                store = SpCacheStore(prefs)
            )
        }
    }

    override fun attachBaseContext(base: Context?) {
        // Falls back to the original base when base is null, so attaching never fails here for a
        // null context.
        super.attachBaseContext(base?.let { GoxApiLanguage.wrap(it) } ?: base)
        GoxApiLanguage.ensureApplied(this)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        GoxApiLanguage.ensureApplied(this)
    }


    override fun onCreate() {
        // Captured before super.onCreate() so the reported duration covers all of the startup work
        // below.
        val coldStartBaseMs = System.currentTimeMillis()
        super.onCreate()
        GoxApiLanguage.syncStoredLocale(this)
        GoxApiLanguage.ensureApplied(this)
        instance = this
        // Called outside any runCatching, so an exception here ends onCreate before the cold-start
        // event is sent.
        GoxApiAFManager.initialize(this)
        // First init step that failed, reported with the cold-start event
        var coldStartStep: String? = null
        // A throw skips the rest of this group only, e.g. a failed bindUserId leaves the network
        // manager unstarted, yet the local store, SDK and world groups still run.
        runCatching {
            GoxApiLogBridge.install(this)
            SSLogApi.bindUserId(AppUtils.getPersistentUniqueId(this))
            SSLogApi.basic.trackAppFirstOpen(this)
            SSLogApi.basic.trackAppOnceParams(this)
            GoxApiNetworkManager.instance.start(this)
        }.onFailure {
            // The elvis keeps the first failure: if this group and world_init both fail, the
            // reported step is sslog_init.
            coldStartStep = coldStartStep ?: "sslog_init"
            it.printStackTrace()
        }
        runCatching {
            GoxApiLocalStore.getInstance().start(this)
        }.onFailure {
            coldStartStep = coldStartStep ?: "local_store"
            it.printStackTrace()
        }
        runCatching {
            GoxApiSdk.getInstance().registerLifecycle(this)
            GoxBoxVpnEngine.instance.attachApplication(this)
        }.onFailure {
            coldStartStep = coldStartStep ?: "sdk_lifecycle"
            it.printStackTrace()
        }
        runCatching {
            GoxApiWorld.init(this)
        }.onFailure {
            coldStartStep = coldStartStep ?: "world_init"
            it.printStackTrace()
        }
        // Status is success only when no group failed; the last argument is then null, otherwise
        // it names the first failed group.
        SSLogApi.basic.trackAppStartComplete(
            AppStartType.COLD.value,
            System.currentTimeMillis() - coldStartBaseMs,
            null,
            if (coldStartStep == null) "success" else "failed",
            coldStartStep
        )
    }
}
