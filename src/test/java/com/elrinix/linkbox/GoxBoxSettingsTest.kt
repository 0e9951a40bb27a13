package com.elrinix.linkbox

import androidx.room.Room

import com.elrinix.linkbox.core.GoxBoxVpnEngine
import com.elrinix.linkbox.core.database.GoxBoxSettings
import com.elrinix.linkbox.core.database.preference.GoxBoxKeyValueDatabase

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class GoxBoxSettingsTest {
    @Test
    fun perAppSettingsSurviveANewDatabaseInstance() {
        val app = RuntimeEnvironment.getApplication()
        GoxBoxVpnEngine.instance.attachApplication(app)
        GoxBoxSettings.perAppProxyList = setOf("org.example.one", "org.example.two")
        GoxBoxSettings.perAppProxyMode = 2
        GoxBoxSettings.perAppProxyEnabled = true

        val db = Room.databaseBuilder(app, GoxBoxKeyValueDatabase::class.java, GoxBoxSettings.DATABASE_NAME)
            .allowMainThreadQueries().build()
        val dao = db.keyValuePairDao()
        assertEquals(setOf("org.example.one", "org.example.two"), dao["per_app_proxy_list"]?.stringSet)
        assertEquals(2, dao["per_app_proxy_mode"]?.int)
        assertEquals(true, dao["per_app_proxy_enabled"]?.boolean)
        db.close()
    }
}
