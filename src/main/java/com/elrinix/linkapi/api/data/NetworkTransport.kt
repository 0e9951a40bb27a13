/*
 * Transport kinds a NetworkState reports, including NONE and a catch-all OTHER.
 */
package com.elrinix.linkapi.api.data

enum class NetworkTransport {
    NONE,
    WIFI,
    CELLULAR,
    ETHERNET,
    VPN,
    OTHER
}
