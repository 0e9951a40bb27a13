/*
 * Login request pairing an aid string with device and app metadata.
 */
package com.elrinix.linkapi.api.request.bean

data class GoxApiLoginByIdRequest(
    val aid: String,
    val metadata: GoxApiReportMetadata
)
