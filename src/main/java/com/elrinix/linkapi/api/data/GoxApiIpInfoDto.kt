package com.elrinix.linkapi.api.data

import com.google.gson.annotations.SerializedName

/**
 * Data model for ipinfo.io response
 */
data class GoxApiIpInfoDto(
    @SerializedName("ip") val ip: String? = null,
    @SerializedName("city") val city: String? = null,
    @SerializedName("region") val region: String? = null,
    @SerializedName("country") val country: String? = null,
    @SerializedName("loc") val loc: String? = null, // "lat,lon" string
    @SerializedName("org") val org: String? = null,
    @SerializedName("timezone") val timezone: String? = null
) {
    /**
     * Extracts latitude and longitude as Pair<Double, Double>
     * Returns null if loc string is invalid/missing
     */
    fun parseLoc(): Pair<Double, Double>? {
        // A missing loc becomes "", which splits into one part and yields null. "37.38,-122.08"
        // gives 37.38 to -122.08, and "1,2,3" gives null.
        val parts = (loc?.trim() ?: "").split(",")
        if (parts.size != 2) return null
        val lat = parts[0].toDoubleOrNull() ?: return null
        val lon = parts[1].toDoubleOrNull() ?: return null
        return lat to lon
    }
    
    /**
     * Builds display text: "City, Region, Country"
     */
    fun buildRegionCountryText(): String {
        // Null or blank parts are dropped, so no ", ," gaps appear. "Paris", null, "FR" gives
        // "Paris, FR", and all parts missing gives "".
        return listOfNotNull(
            city?.takeIf { it.isNotBlank() },
            region?.takeIf { it.isNotBlank() },
            country?.takeIf { it.isNotBlank() }
        ).joinToString(", ")
    }
}
