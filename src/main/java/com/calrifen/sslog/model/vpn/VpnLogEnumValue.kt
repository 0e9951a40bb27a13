/*
 * Because the interface is sealed, only types in this package and module can implement it and
 * supply logged string values.
 */
package com.calrifen.sslog.model.vpn

sealed interface VpnLogEnumValue {
    val value: String
}
