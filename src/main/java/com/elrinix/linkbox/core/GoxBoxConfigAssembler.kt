/*
 * Turns a JSON proxy configuration string into the final configuration for the chosen tunnel mode.
 * When server rules are on, assemble gathers proxy nodes and host names from the caller's extra
 * nodes and domains and from each outbound that has a server field. It hands them, with the rule
 * directory, to GoxBoxServerRules.apply and then reorders the dns, route and top-level keys. In
 * HEV_SOCKS mode the serialized JSON is then passed through HevTunnelConfig.socksConfig.
 */
package com.elrinix.linkbox.core

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.elrinix.linkbox.core.services.HevTunnelConfig
import java.io.File
import java.util.LinkedHashSet

internal object GoxBoxConfigAssembler {
    fun assemble(
        config: String,
        serverRules: Boolean,
        mode: GoxBoxVpnSdk.TunnelMode,
        ruleDirectory: () -> File?,
        extraNodes: List<ProxyNode> = emptyList(),
        extraDomains: List<String> = emptyList(),
    ): String {
        // Blank input is returned untouched, without parsing.
        if (config.isBlank()) return config
        // Without server rules, SING_BOX_TUN needs no change, so the text is returned as is; other
        // modes are still parsed, re-serialized and, for HEV_SOCKS, converted.
        if (!serverRules && mode == GoxBoxVpnSdk.TunnelMode.SING_BOX_TUN) return config

        val root = JsonParser.parseString(config).asJsonObject
        if (serverRules && mode == GoxBoxVpnSdk.TunnelMode.SING_BOX_TUN) {
            // A missing inbounds array counts as having no TUN inbound, so require throws
            // IllegalArgumentException.
            val hasTun = root.getAsJsonArray("inbounds")?.any {
                it.asJsonObject.get("type")?.asString == "tun"
            } == true
            require(hasTun) { "SING_BOX_TUN mode requires a TUN inbound" }
        }

        if (serverRules) {
            // The insertion-ordered set merges duplicates and keeps this order: extra domains
            // first, then extra node hosts, then outbound hosts.
            val domains = LinkedHashSet<String>()
            extraDomains.forEach { addDomain(domains, it) }

            val nodes = mutableListOf<ProxyNode>()
            nodes += extraNodes
            extraNodes.forEach { node ->
                addDomain(domains, node.server)
                addDomain(domains, node.originalServer)
                node.bootstrapDomains.forEach { addDomain(domains, it) }
            }

            root.getAsJsonArray("outbounds")?.forEach { item ->
                val outbound = item.asJsonObject
                // Outbounds without a server field add no node and no domain.
                val server = outbound.get("server")?.asString ?: return@forEach
                nodes += ProxyNode(
                    outbound.get("type")?.asString.orEmpty(),
                    outbound.get("tag")?.asString.orEmpty(),
                    server,
                    outbound.get("server_port")?.asInt ?: 0,
                    null,
                )
                addDomain(domains, server)
                collectEndpointDomains(outbound).forEach { addDomain(domains, it) }
            }

            GoxBoxServerRules.apply(root, ruleDirectory(), nodes, domains.toList())
            orderConfig(root)
        }

        val assembled = root.toString()
        return if (mode == GoxBoxVpnSdk.TunnelMode.HEV_SOCKS) {
            HevTunnelConfig.socksConfig(assembled)
        } else {
            assembled
        }
    }

    // Adds the normalized host name, skipping localhost and IPv4/IPv6 literals.
    private fun addDomain(domains: LinkedHashSet<String>, value: String?) {
        val clean = value?.trim()?.trim('[', ']')?.lowercase().orEmpty()
        if (clean.isNotEmpty() && clean != "localhost" && !clean.contains(':') && clean.any { !it.isDigit() && it != '.' }) {
            domains += clean
        }
    }

    /**
     * Reads the TLS server_name, the transport host (a string or an array) and the headers Host
     * value, and keeps only values equal to the outbound's server, ignoring case. When there is no
     * transport, only the TLS name is checked.
     */
    private fun collectEndpointDomains(outbound: JsonObject): List<String> {
        val server = outbound.get("server")?.asString.orEmpty()
        val domains = LinkedHashSet<String>()
        fun add(value: String?) {
            val clean = value?.trim().orEmpty()
            if (clean.isNotEmpty() && clean.equals(server, ignoreCase = true)) domains += clean
        }

        add(outbound.getAsJsonObject("tls")?.get("server_name")?.asString)
        val transport = outbound.getAsJsonObject("transport") ?: return domains.toList()
        when {
            transport.get("host")?.isJsonPrimitive == true -> add(transport.get("host")?.asString)
            transport.get("host")?.isJsonArray == true -> transport.getAsJsonArray("host").forEach { add(it.asString) }
        }
        add(transport.getAsJsonObject("headers")?.get("Host")?.asString)
        return domains.toList()
    }

    private fun orderConfig(root: JsonObject) {
        root.getAsJsonObject("dns")?.orderFields(
            "servers",
            "rules",
            "final",
            "strategy",
            "independent_cache",
            "reverse_mapping",
        )
        root.getAsJsonObject("route")?.orderFields(
            "auto_detect_interface",
            "rule_set",
            "rules",
            "final",
            "default_domain_resolver",
        )
        // Runs after the nested reorders, so log, dns, inbounds, outbounds, route and experimental
        // lead the root object in that order.
        root.orderFields("log", "dns", "inbounds", "outbounds", "route", "experimental")
    }

    // Puts the listed keys first in the given order, followed by the remaining keys in their original order.
    private fun JsonObject.orderFields(vararg names: String) {
        // Values are copied before the keys are removed, and the keys are taken into a list so the
        // live key set is not changed while it is being read. Gson's JsonObject keeps insertion
        // order, so re-adding sets the output order. For example, keys route, x, log with the
        // names log, dns, route come out as log, route, x.
        val copy = entrySet().associate { it.key to it.value }
        val keys = keySet().toList()
        keys.forEach { remove(it) }
        names.forEach { name -> copy[name]?.let { add(name, it) } }
        keys.filterNot { it in names }.forEach { add(it, copy.getValue(it)) }
    }
}
