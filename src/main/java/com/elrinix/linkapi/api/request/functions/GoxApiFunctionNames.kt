/*
 * Constants for the Firebase Functions region and one callable function name.
 */
package com.elrinix.linkapi.api.request.functions

object GoxApiFunctionNames {
    const val REGION: String = "europe-west3"

    const val GET_CLIENT_SUBSCRIPTION_JSON = "getClientSubscriptionJson"
}
