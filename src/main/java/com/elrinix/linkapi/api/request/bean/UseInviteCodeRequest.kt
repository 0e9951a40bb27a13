/*
 * Wraps one invite code string as a request payload.
 */
package com.elrinix.linkapi.api.request.bean

data class UseInviteCodeRequest(
    val inviteCode: String
)
