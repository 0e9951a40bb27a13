/*
 * Holds one API node with its address, URI and measured delay, and builds a display label from its
 * dash-separated name.
 */
package com.elrinix.linkapi.api.data

import android.content.Context
import com.elrinix.linkbox.common.GoxBoxSpeedTest
import java.io.Serializable

data class GoxApiNode(
    val id: Int,
    val name: String,
    val type: String,
    val host: String,
    val port: Int,
    val uri: String,
    val pinned: Boolean = false,
    var delay: Long = GoxBoxSpeedTest.DELAY_TIME_OUT,
    var sucState: Int = 100
) : Serializable {
    val msState: Int
        get() {
            // The score is 100 only for delays from 1 to 5999 inclusive; zero, negative or larger
            // delays give 0.
            return if (delay in 1..5999) {
                100
            } else {
                0
            }
        }

    fun getDisplayName(context: Context): String {
        if (parentName.equals("High Quality", true)) {
            // For "High Quality-Tokyo 1" this yields "Tokyo 1"; a name with no dash is returned
            // whole.
            val value = name.substringAfter("-").trim()
            return value.ifBlank {
                name
            }
        }
        // For "US-02" the label is the string resource country_name_us plus "-02". A missing
        // resource makes getString throw, so the raw name is returned.
        return try {
            "${context.resources.getString(context.resources.getIdentifier("country_name_${name.split("-").get(0).lowercase()}", "string", context.applicationContext.packageName))}-${
                name.split("-")
                    .get(name.split("-").size - 1)
            }"
        } catch (t: Throwable) {
            t.printStackTrace()
            name
        }
    }

    val parentName: String
        get() = name.split("-").get(0)
}
