/*
 * A public event whose only payload is a JSON string, passed as raw text.
 */
package com.elrinix.linkbox.common.event.data

import com.elrinix.linkbox.common.event.PublicEvent

data class GoxBoxNodeChangeEvent(val json: String) : PublicEvent
