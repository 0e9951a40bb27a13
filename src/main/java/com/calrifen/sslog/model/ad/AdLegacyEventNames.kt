/*
 * Internal holder whose AD_VALUE is the compile-time constant "ad_value".
 */
package com.calrifen.sslog.model.ad

internal object AdLegacyEventNames {
    const val AD_VALUE = "ad_" + "value"
}
