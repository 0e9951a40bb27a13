/*
 * User info whose useToken pulls the token out of auth_data.
 */
package com.elrinix.linkapi.api.request.bean

data class GoxApiUserInfo(
    val token: String,
    val auth_data: String,
    val is_admin: Boolean
) {
    val useToken: String
        get() {
            try {
                // Keeps the text after the last "Bearer ", so "Bearer abc" gives "abc"; text
                // without it comes back whole.
                return auth_data.split("Bearer ").let { it[it.size - 1] }
            } catch (e: Throwable) {
                e.printStackTrace()
            }
            return ""
        }
}
