/*
 * Every property reads or writes one row of the key/value table on each access, with nothing
 * cached; a missing row reads as false, 0 or an empty set.
 */
package com.elrinix.linkbox.core.database

import android.content.Context

import androidx.room.Room

import com.elrinix.linkbox.core.GoxBoxVpnEngine
import com.elrinix.linkbox.core.database.preference.GoxBoxKeyValueDatabase
import com.elrinix.linkbox.core.database.preference.GoxBoxKeyValueEntity
import com.elrinix.linkbox.core.services.GoxBoxService

/**
 * VPN settings kept in the key/value database of the attached Application.
 */
object GoxBoxSettings {
    const val DATABASE_NAME = "goxbox_key_value.db"

    /**
     * Remembers the Application the database was built for, so the dao getter reuses it only while
     * that same instance is attached.
     */
    private var database: Pair<Context, GoxBoxKeyValueDatabase>? = null

    private val dao: GoxBoxKeyValueEntity.Dao
        @Synchronized get() {
            val app = GoxBoxVpnEngine.application
            // A different Application instance, compared by identity, causes a new database to be
            // built and cached.
            val db = database?.takeIf { it.first === app }?.second
                ?: Room.databaseBuilder(app, GoxBoxKeyValueDatabase::class.java, DATABASE_NAME)
                    .allowMainThreadQueries()
                    .build()
                    .also { database = app to it }
            return db.keyValuePairDao()
        }

    fun serviceClass(): Class<*> = GoxBoxService::class.java

    fun setStartedByUser(startedByUser: Boolean) {
        dao.put(GoxBoxKeyValueEntity.of("started_by_user", startedByUser))
    }

    /**
     * The getters decode the bytes without checking valueType, so each key has to be written and
     * read as the same type.
     */
    var perAppProxyEnabled: Boolean
        get() = dao["per_app_proxy_enabled"]?.boolean ?: false
        set(value) { dao.put(GoxBoxKeyValueEntity.of("per_app_proxy_enabled", value)) }

    /** 2 routes only the listed apps through the VPN; any other mode lets them bypass it. */
    var perAppProxyMode: Int
        get() = dao["per_app_proxy_mode"]?.int ?: 0
        set(value) { dao.put(GoxBoxKeyValueEntity.of("per_app_proxy_mode", value)) }

    var perAppProxyList: Set<String>
        get() = dao["per_app_proxy_list"]?.stringSet ?: emptySet()
        set(value) { dao.put(GoxBoxKeyValueEntity.of("per_app_proxy_list", value)) }

    val systemProxyEnabled: Boolean
        get() = dao["system_proxy_enabled"]?.boolean ?: false
}
