/*
 * One invited user: numeric id, identifier string and usedAt time value.
 */
package com.elrinix.linkapi.api.request.bean

data class InviteSummaryUser(
    val userId: Long,
    val userIdentifier: String,
    val usedAt: Long
)
