/*
 * Four remote config sources, each exposing its lowercase string through value.
 */
package com.calrifen.sslog.model.common

enum class RemoteConfigSource(override val value: String) : BasicLogEnumValue {
    REMOTE("remote"),
    CACHE("cache"),
    DEFAULT("default"),
    FALLBACK("fallback"),
}
