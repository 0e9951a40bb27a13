/*
 * Typed string entry; both type and data are required and non-null.
 */
package com.elrinix.linkapi.api.request.bean

data class UserDefault(
    val type: String,
    val data: String
)
