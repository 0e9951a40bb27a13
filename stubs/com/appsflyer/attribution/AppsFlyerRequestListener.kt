// Stand-in for the AppsFlyer request listener (com.appsflyer:af-android-sdk), in the package the app
// imports it from; see com.appsflyer.AppsFlyerLib.
package com.appsflyer.attribution

interface AppsFlyerRequestListener {
    fun onSuccess()

    fun onError(errorCode: Int, errorDesc: String)
}
