/*
 * Bundles node reports and metadata; Gson serializes userDefault under the key user_default.
 */
package com.elrinix.linkapi.api.request.bean

import com.google.gson.annotations.SerializedName

data class ReportNodeReq(
    val reports: List<GoxApiNodeReport>,
    val metadata: GoxApiReportMetadata,
    @SerializedName("user_default")
    val userDefault: List<UserDefault>? = null
)
