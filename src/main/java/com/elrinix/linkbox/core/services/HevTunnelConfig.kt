package com.elrinix.linkbox.core.services

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser

object HevTunnelConfig {

    const val MTU = 1500
    const val ADDRESS = "10.0.42.2"
    const val PORT = 10808

    fun yaml(): String {
        return """
            |tunnel:
            |  mtu: $MTU
            |  ipv4: $ADDRESS
            |socks5:
            |  port: $PORT
            |  address: 127.0.0.1
            |  udp: 'udp'
            |misc:
            |  tcp-read-write-timeout: 300000
            |  udp-read-write-timeout: 60000
            |  log-level: warn
            |""".trimMargin()
    }

    fun socksConfig(config: String): String {
        val root = JsonParser.parseString(config).asJsonObject
        val inbounds = root.getAsJsonArray("inbounds") ?: error("Missing inbounds")
        // Zero or several inbounds fail, since only a single inbound can be swapped for the SOCKS
        // listener.
        require(inbounds.size() == 1) { "HEV mode requires exactly one inbound" }
        val inbound = inbounds[0].asJsonObject
        if (inbound.get("type")?.asString == "socks") {
            // An already matching SOCKS inbound returns the input string unchanged; the message
            // spells the endpoint out as text, so it must change along with PORT.
            require(
                inbound.get("listen")?.asString == "127.0.0.1" &&
                    inbound.get("listen_port")?.asInt == PORT,
            ) { "HEV SOCKS inbound must listen on 127.0.0.1:10808" }
            return config
        }
        require(inbound.get("type")?.asString == "tun") {
            "HEV mode requires a TUN or matching SOCKS inbound"
        }
        // The TUN inbound is replaced wholesale: only its tag survives, defaulting to socks-in,
        // and all its other fields are dropped.
        root.add("inbounds", JsonArray().apply {
            val socksInbound = JsonObject().apply {
                addProperty("type", "socks")
                addProperty("tag", inbound.get("tag")?.asString ?: "socks-in")
                addProperty("listen", "127.0.0.1")
                addProperty("listen_port", PORT)
                addProperty("udp_timeout", "5m")
            }
            add(socksInbound)
        })
        return root.toString()
    }
}
