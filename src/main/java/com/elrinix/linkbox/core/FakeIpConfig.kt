package com.elrinix.linkbox.core

import com.google.gson.annotations.SerializedName

data class FakeIpConfig(
    val enabled: Boolean = false,
    @SerializedName("inet4_range") val inet4Range: String = "198.18.0.0/15",
    @SerializedName("inet6_range") val inet6Range: String = "fc00::/18"
)
