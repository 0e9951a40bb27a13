/*
 * Six network change reasons, covering transitions between wifi and cellular, plus loss and
 * recovery.
 */
package com.calrifen.sslog.model.common

enum class NetworkChangeReason(override val value: String) : BasicLogEnumValue {
    WIFI_TO_CELLULAR("wifi_to_cellular"),
    CELLULAR_TO_WIFI("cellular_to_wifi"),
    LOST("lost"),
    RECOVERED("recovered"),
    OTHER("other"),
    UNKNOWN("unknown"),
}
