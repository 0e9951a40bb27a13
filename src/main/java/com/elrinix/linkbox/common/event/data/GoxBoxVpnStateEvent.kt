/*
 * A public event reporting a GoxBoxStatus; disconnectReason stays null unless the sender supplies
 * one, such as USER_REQUESTED.
 */
package com.elrinix.linkbox.common.event.data

import com.elrinix.linkbox.common.bean.GoxBoxStatus
import com.elrinix.linkbox.common.event.PublicEvent

data class GoxBoxVpnStateEvent(
    val status: GoxBoxStatus,
    val disconnectReason: GoxBoxVpnDisconnectReason? = null
) : PublicEvent
