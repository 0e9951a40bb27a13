/*
 * Snake-case channel fields; the type defaults to "unknown" when not supplied.
 */
package com.elrinix.linkapi.api.request.bean

data class ReqChannel(
    val channel_type: String = "unknown",
    val raw_referrer: String = ""
)
