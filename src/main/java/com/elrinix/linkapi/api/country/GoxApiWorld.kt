/*
 * Maps each country's alpha2, alpha3 and name, uppercased, to the flag drawable named after its
 * lowercase alpha2; init fills the map and getFlagOf reads it under the same lock.
 */
package com.elrinix.linkapi.api.country

import android.content.Context
import androidx.annotation.DrawableRes
import com.elrinix.linkapi.R
import com.elrinix.linkapi.api.country.exception.GoxApiCountryDataException
import com.google.gson.JsonParser
import java.util.Locale

/**
 * Country data: the raw country list (alpha2, alpha3, name) and one flag drawable per alpha2 code,
 * with [R.drawable.globe] for any code it does not know.
 */
object GoxApiWorld {
    private val flags = HashMap<String, Int>()

    fun init(context: Context) {
        val json = context.resources.openRawResource(R.raw.com_blongho_country_data_countries)
            .bufferedReader().use { it.readText() }
        // Both a parse failure and a top-level value that is not an array end in
        // GoxApiCountryDataException.
        val countries = runCatching { JsonParser.parseString(json).asJsonArray }
            .getOrElse { throw GoxApiCountryDataException("countries list is not a JSON array") }
        val res = context.resources
        synchronized(flags) {
            for (item in countries) {
                val country = item.asJsonObject
                val alpha2 = country.get("alpha2")?.asString?.lowercase(Locale.ROOT) ?: continue
                val flag = res.getIdentifier(alpha2, "drawable", context.packageName)
                // Countries with no drawable named after their alpha2 are left out, so all their
                // codes fall back to the globe.
                if (flag == 0) continue
                // For alpha2 "fr", alpha3 "fra" and name "France", the drawable "fr" is stored
                // under "FR", "FRA" and "FRANCE".
                listOf("alpha2", "alpha3", "name").mapNotNull { country.get(it)?.asString }
                    .forEach { flags[it.uppercase(Locale.ROOT)] = flag }
            }
        }
    }

    @DrawableRes
    fun getFlagOf(code: String?): Int {
        // A null code, or any lookup before init has filled the map, yields R.drawable.globe.
        val key = code?.trim()?.uppercase(Locale.ROOT) ?: return R.drawable.globe
        return synchronized(flags) { flags[key] } ?: R.drawable.globe
    }
}
