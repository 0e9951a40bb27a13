/*
 * Invite page data that derives the total reward time.
 */
package com.elrinix.linkapi.api.request.bean

import kotlin.ranges.coerceAtLeast

data class InvitePageData(
    val inviteCode: String,
    val invitedUsers: Int,
    val rewardPerInviteMinutes: Int = 0
) {
    /**
     * Negative values count as zero, so 3 users at 10 minutes give 30, and 3 users at -5 give 0.
     */
    val rewardMinutes: Int
        get() = invitedUsers.coerceAtLeast(0) * rewardPerInviteMinutes.coerceAtLeast(0)
}
