// Stand-in for the AppsFlyer ad revenue types (com.appsflyer:af-android-sdk), in the package the app
// imports them from; see com.appsflyer.AppsFlyerLib.
package com.appsflyer.share

/**
 * Only YANDEX is defined here; the SDK's enum lists many networks.
 */
enum class MediationNetwork { YANDEX }

class AFAdRevenueData(
    val monetizationNetwork: String,
    val mediationNetwork: MediationNetwork,
    val currencyIso4217Code: String,
    val revenue: Double
)
