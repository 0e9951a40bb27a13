/*
 * Wraps an API reply's code, message and typed payload, and treats a code of zero as success.
 */
package com.elrinix.linkapi.api.request

data class GoxApiBaseResponse<T>(
    val code: Int,
    val msg: String,
    val data: T
) {
    /** Maps [code] to a [ResponseCode]. */
    fun getResultCode(): ResponseCode {
        return ResponseCode.fromCode(code)
    }

    fun successful(): Boolean {
        return code == 0
    }
}
