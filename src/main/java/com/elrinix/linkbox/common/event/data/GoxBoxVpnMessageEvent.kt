/*
 * A public event pairing a GoxBoxAlert type with a message that defaults to empty but may be null.
 */
package com.elrinix.linkbox.common.event.data

import com.elrinix.linkbox.common.bean.GoxBoxAlert
import com.elrinix.linkbox.common.event.PublicEvent

data class GoxBoxVpnMessageEvent(
    val type: GoxBoxAlert,
    val message: String? = "",
) : PublicEvent
