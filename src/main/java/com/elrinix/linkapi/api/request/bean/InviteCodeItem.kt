/*
 * One invite code with its created and status flags.
 */
package com.elrinix.linkapi.api.request.bean

data class InviteCodeItem(
    val created: Boolean,
    val status: Boolean,
    val code: String
)
