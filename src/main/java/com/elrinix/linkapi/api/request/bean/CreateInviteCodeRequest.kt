/*
 * Request body with an optional count that stays null unless set.
 */
package com.elrinix.linkapi.api.request.bean

data class CreateInviteCodeRequest(
    val count: Int? = null
)
