/*
 * Invite summary: a count plus a user list that is empty when not given.
 */
package com.elrinix.linkapi.api.request.bean

data class InviteSummaryResult(
    val invitedUsers: Int,
    val users: List<InviteSummaryUser> = emptyList()
)
