/*
 * Report for one node: node_id and delay are fixed, while the other fields can be changed after
 * construction.
 */
package com.elrinix.linkapi.api.request.bean

data class GoxApiNodeReport(
    val node_id: Int,
    val delay: Long,
    var success_rate: Int,
    var status: String = "success",
    var probe_stage: String = "tunnel_establish",
    var error_code: String = ""
)
