/*
 * Mutable record of one ad load or show, with each property mapped to a snake_case key by Gson's
 * SerializedName. EventAdInformation hands an instance to putDataClassFlatten to fill its event
 * bundle.
 */
package com.elrinix.linkapi.api.analytics

import com.google.gson.annotations.SerializedName

/**
 * Every property starts as an empty string, so a field that is never set stays empty rather than
 * null. The nullable ones (source, error code, IP, type, id and the two show fields) can also be
 * set to null.
 */
class AdLogData {

    // ad_source
    @SerializedName("ad_source")
    var adSource: String? = ""

    // ad_loading_status
    @SerializedName("ad_loading_status")
    var adLoadingStatus: String = ""

    // ad_loading_time
    @SerializedName("ad_loading_time")
    var adLoadingTime: String = ""

    // ad_loading_error_code
    @SerializedName("ad_loading_error_code")
    var adLoadingErrorCode: String? = ""

    // ad_loading_error_msg
    @SerializedName("ad_loading_error_msg")
    var adLoadingErrorMsg: String = ""

    // ad_node_connection
    @SerializedName("ad_node_connection")
    var adNodeConnection: String = ""

    // ad_node_district
    @SerializedName("ad_node_district")
    var adNodeDistrict: String = ""

    // ad_loading_ip
    @SerializedName("ad_loading_ip")
    var adLoadingIp: String? = ""

    // ad_type
    @SerializedName("ad_type")
    var adType: String? = ""

    // ad_id
    @SerializedName("ad_id")
    var adId: String? = ""

    // ad_show_status
    @SerializedName("ad_show_status")
    var adShowStatus: String? = ""

    // ad_show_source
    @SerializedName("ad_show_source")
    var adShowSource: String? = ""

}
