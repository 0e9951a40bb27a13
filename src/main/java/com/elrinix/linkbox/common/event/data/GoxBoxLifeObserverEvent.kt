/*
 * A public event carrying one boolean flag, bBack, as its only data.
 */
package com.elrinix.linkbox.common.event.data

import com.elrinix.linkbox.common.event.PublicEvent

data class GoxBoxLifeObserverEvent(val bBack: Boolean) : PublicEvent
