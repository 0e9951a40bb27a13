/*
 * Gathers the app id, version, OS release, brand, timestamp and IP-based country and city into one
 * metadata object for the login request.
 */
package com.elrinix.linkapi.api.request.bean

import android.os.Build

import com.elrinix.linkapi.api.GoxApiCoreApp
import com.elrinix.linkapi.api.GoxApiIpManager
import com.elrinix.linkapi.api.utils.GoxApiAppUtils

/**
 * The no-argument form leaves every field an empty string.
 */
class GoxApiReportMetadata() {
    var app_id = ""
    var app_version = ""
    var timestamp = ""
    var platform = ""
    var brand = ""
    var country: String = ""
    var city: String = ""

    /**
     * Any call to this constructor fills every field, whatever bAuto holds; country and city
     * become empty while ipLocalInfo is null.
     */
    constructor(bAuto: Boolean) : this() {
        country = GoxApiIpManager.ipLocalInfo?.country.orEmpty()
        city = GoxApiIpManager.ipLocalInfo?.city.orEmpty()
        // Epoch milliseconds, stored as text.
        timestamp = System.currentTimeMillis().toString()
        app_id = GoxApiCoreApp.instance.packageName
        app_version =GoxApiAppUtils.getVersionName(GoxApiCoreApp.instance)
        platform = Build.VERSION.RELEASE
        brand = Build.BRAND
    }
}
