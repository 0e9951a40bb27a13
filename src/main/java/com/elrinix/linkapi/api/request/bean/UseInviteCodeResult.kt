/*
 * Result pairing a bound flag with the inviter's numeric user id.
 */
package com.elrinix.linkapi.api.request.bean

data class UseInviteCodeResult(
    val bound: Boolean,
    val inviterUserId: Long
)
