/*
 * Installs bundled country rule-set files into app storage and rewrites a sing-box style JSON
 * configuration so that DNS and routing follow a fixed split-tunnel policy. installForCountry runs
 * install only when countryStatus reports ready, which happens only for RU with a matching asset
 * directory. install validates each asset, copies it and caches the resulting directory. apply
 * takes the parsed config root, the directory from install (or null to skip country rule sets),
 * the proxy nodes and the bootstrap domains. It validates tags and conflicting settings and
 * normalizes DNS servers, then either returns early when every managed setting is present or
 * rebuilds the DNS rules, the rule_set list and the route rules in place.
 */
package com.elrinix.linkbox.core

import android.content.Context
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.io.ByteArrayInputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.util.Locale
import java.util.zip.InflaterInputStream

object GoxBoxServerRules {
    /**
     * Maps each rule-set tag used in the config to its asset file name under rules/ru. Because it
     * is a linked map, its order fixes both the install order and the order in which the managed
     * rule_set entries are appended.
     */
    private val ruleFiles = linkedMapOf(
        "ru-custom-direct" to "custom-direct.srs",
        "ru-blocked" to "ru-blocked.srs",
        "ru-blocked-geoip" to "geoip-ru-blocked.srs",
        "category-ru" to "category-ru.srs",
        "mailru-group" to "mailru-group.srs",
        "rutube" to "rutube.srs",
        "ru-available-only-inside" to "ru-available-only-inside.srs",
        "ru-geoip" to "geoip-ru.srs"
    )

    /**
     * Tags whose domains resolve through local-dns in the managed DNS rule. The route rules send
     * the first one, ru-custom-direct, through its own rule and send the rest together via
     * drop(1).
     */
    private val directDomains = listOf(
        "ru-custom-direct",
        "category-ru",
        "mailru-group",
        "rutube",
        "ru-available-only-inside"
    )

    private val gson = Gson()

    /**
     * Set only after every file in install succeeds, so a failed install is retried on the next
     * call; Volatile makes the write visible to threads that read it later.
     */
    @Volatile
    private var installedDirectory: File? = null

    /**
     * Example: " ru " becomes "RU", passes the two-letter check and returns ready when "ru" is
     * listed. "DE" with a "de" directory returns policy_unsupported, and null or "RUS" returns
     * no_country. The directory check comes before the policy check, so an unsupported country
     * without assets reports asset_directory_missing.
     */
    internal fun countryStatus(country: String?, directories: Collection<String>): String {
        val value = country.orEmpty().trim().uppercase(Locale.US)
        if (!value.matches(Regex("^[A-Z]{2}$"))) return "no_country"
        if (value.lowercase(Locale.US) !in directories) return "asset_directory_missing"
        return if (value == "RU") "ready" else "policy_unsupported"
    }

    /**
     * A null asset listing is treated as no directories. Any status other than ready yields null,
     * which apply reads as no country rule sets.
     */
    fun installForCountry(context: Context, country: String?): File? {
        return when (countryStatus(country, context.assets.list("rules")?.toList().orEmpty())) {
            "ready" -> install(context)
            else -> null
        }
    }

    fun install(context: Context): File {
        // A cached directory is reused only while it still exists; the files inside it are not
        // checked again on this path.
        installedDirectory?.takeIf(File::isDirectory)?.let { return it }
        val directory = File(context.filesDir, "singbox/rule_sets/ru")
        // If mkdirs fails and the directory still doesn't exist, installation stops before any
        // asset is read.
        if (!directory.isDirectory && !directory.mkdirs()) {
            throw IllegalStateException("Cannot create rule set directory: $directory")
        }

        for (fileName in ruleFiles.values) {
            val compressed = context.assets.open("rules/ru/$fileName").use(InputStream::readBytes)
            // Assets start with an "SRS" magic inside a 4-byte header, followed by deflated data.
            require(compressed.size > 4 &&
                compressed[0].toInt() == 'S'.code &&
                compressed[1].toInt() == 'R'.code &&
                compressed[2].toInt() == 'S'.code
            ) { "Invalid country rule-set header: $fileName" }

            val target = File(directory, fileName)
            // The asset is stored still compressed, so an existing file with the asset's exact
            // bytes is taken as already installed and is not inflated again.
            if (target.isFile && target.readBytes().contentEquals(compressed)) continue

            // The inflated output is only counted and then discarded. The point is to prove that
            // the payload decompresses to between 1 byte and 64 MiB before the compressed file is
            // written.
            try {
                InflaterInputStream(ByteArrayInputStream(compressed, 4, compressed.size - 4))
                    .use { stream ->
                        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                        var total = 0L
                        while (true) {
                            val read = stream.read(buffer)
                            if (read < 0) break
                            // Example: a payload that inflates to 70 MiB fails on the read that
                            // pushes total past 67,108,864 bytes, so the rest of the stream is
                            // never read.
                            total += read
                            require(total <= 64 * 1024 * 1024) {
                                "Country rule-set too large: $fileName"
                            }
                        }
                        require(total > 0) { "Empty country rule-set: $fileName" }
                    }
            } catch (error: IOException) {
                throw IllegalArgumentException(
                    "Invalid country rule-set data: $fileName",
                    error
                )
            }
            // Files written in earlier loop iterations stay on disk if a later file fails
            // validation.
            target.writeBytes(compressed)
        }
        installedDirectory = directory
        return directory
    }

    /**
     * Mutates root in place. Some require checks run after the google-dns cleanup, so a thrown
     * error can leave root partly edited.
     */
    fun apply(root: JsonObject, directory: File?, nodes: List<ProxyNode>, bootstrapDomains: List<String>) {
        val useCountryRules = directory != null
        val outbounds = root.getAsJsonArray("outbounds")
        ?: throw IllegalStateException("Server rules require outbounds")
        // Outbounds without a tag are ignored here, and every element must be a JSON object or
        // asJsonObject throws.
        val outboundTags = outbounds.mapNotNull { it.asJsonObject.get("tag")?.asString }
        require(outboundTags.size == outboundTags.distinct().size) { "Duplicate outbound tag" }
        require("proxy" in outboundTags && "direct" in outboundTags) {
            "Server rules require proxy and direct outbounds"
        }

        // dns, servers and route are attached to root when missing, so later edits land in the
        // config. The three arrays below fall back to detached empty arrays and reach root only
        // through the rebuild step.
        val dns = root.getAsJsonObject("dns") ?: JsonObject().also { root.add("dns", it) }
        val servers = dns.getAsJsonArray("servers") ?: JsonArray().also { dns.add("servers", it) }
        val route = root.getAsJsonObject("route") ?: JsonObject().also { root.add("route", it) }
        val ruleSets = route.getAsJsonArray("rule_set") ?: JsonArray()
        val dnsRules = dns.getAsJsonArray("rules") ?: JsonArray()
        val routeRules = route.getAsJsonArray("rules") ?: JsonArray()

        // Fake-IP servers are removed before style detection and the tag checks, so they neither
        // decide the format nor count as duplicates. Their tags are kept so that the DNS rules
        // routing to them are dropped too.
        val fakeIpTags = servers.filter { it.asJsonObject.isFakeIpServer() }.mapNotNull { it.asJsonObject.get("tag")?.asString }
        stripFakeIpServers(servers)
        // Style is decided on the servers left after stripping; with no servers at all it is
        // false, and new servers use the address form.
        val typeStyle = usesTypeStyle(servers)

        val serverTags = servers.mapNotNull { it.asJsonObject.get("tag")?.asString }
        require(serverTags.size == serverTags.distinct().size) {
            "Duplicate DNS server tag"
        }

        // Only the first matching google-dns server is removed. Every reference to its tag is then
        // pointed at remote, except outbound domain resolvers, which go to local-dns.
        val obsoleteGoogle = servers.firstOrNull { isGoogleDns(it.asJsonObject) }
        if (obsoleteGoogle != null) {
            servers.remove(obsoleteGoogle)
            replaceResolver(dns, "final", "remote")
            replaceResolver(route, "default_domain_resolver", "remote")
            dnsRules.forEach { replaceDnsRuleServers(it) }
            servers.forEach { replaceResolver(it.asJsonObject, "domain_resolver", "remote") }
            outbounds.forEach { replaceResolver(it.asJsonObject, "domain_resolver", "local-dns") }
        }
        // The resolver tag local is renamed to the managed local-dns tag before the conflict
        // checks below, so it passes them.
        if (route.get("default_domain_resolver")?.asString == "local") {
            route.addProperty("default_domain_resolver", "local-dns")
        }

        val ruleSetTags = ruleSets.mapNotNull { it.asJsonObject.get("tag")?.asString }
        require(ruleSetTags.size == ruleSetTags.distinct().size) { "Duplicate rule set tag" }

        val ipv4 = Regex("^(?:[0-9]{1,3}\\.){3}[0-9]{1,3}$")
        val nodeServerIps = nodes.map { it.server }.mapNotNull { host ->
            if (!host.matches(ipv4)) return@mapNotNull null
            if (host.split('.').all { it.toInt() in 0..255 }) host else null
        }.distinct()

        // Existing values must already agree with what the rebuild writes; any other value is
        // rejected rather than overwritten.
        require(dns.get("final") == null || dns.get("final").asString == "remote") {
            "DNS final conflicts with server rules"
        }
        require(route.get("final") == null || route.get("final").asString == "proxy") {
            "Route final conflicts with server rules"
        }
        require(
            route.get("default_domain_resolver") == null ||
                route.get("default_domain_resolver").asString in listOf(
                "local-dns",
                "remote"
            )
        ) { "Default domain resolver conflicts with server rules" }

        // Flags a rule whose only keys are action and/or outbound and that either names an
        // outbound or rejects, since it would match everything and shadow the managed rules placed
        // after it. Examples: {"outbound":"direct"} and {"action":"reject"} are flagged, while
        // {"action":"sniff"} and {} pass.
        val conflictingRule = routeRules.any { element ->
            val rule = element.asJsonObject
            rule.keySet().any { it !in setOf("action", "outbound") }.not() &&
                (!rule.has("outbound") &&
                        rule.get("action")?.asString != "reject")
                .not()
        }
        require(!conflictingRule) { "Unconditional existing route would override server rules" }

        val expectedRemote = dnsServer(
            tag = "remote",
            host = "8.8.8.8",
            type = "tls",
            detour = "proxy",
            typeStyle = typeStyle
        )
        // An existing remote must point at 8.8.8.8. If it does but lacks the proxy detour, the
        // managed definition replaces it in the same position; otherwise it is kept as is.
        val remote = servers.firstOrNull { element ->
            val tag = element.asJsonObject.get("tag")
            tag?.asString == "remote"
        }
        if (remote != null) {
            remote.asJsonObject
                .takeIf { !isCompatibleRemote(it) }
                ?.let { throw IllegalArgumentException("DNS server tag remote conflicts with server rules")}
        }
        if (remote == null) {
            servers.add(expectedRemote)
        } else if (!remote.asJsonObject.hasDetour("proxy")) {
            servers.set(servers.indexOf(remote), expectedRemote)
        }

        val currentServerTags = servers.mapNotNull { it.asJsonObject.get("tag")?.asString }
        if ("local-dns" !in currentServerTags) {
            servers.add(
                dnsServer(
                    tag = "local-dns",
                    host = "77.88.8.8",
                    type = "udp",
                    detour = "direct",
                    typeStyle = typeStyle
                )
            )
        }

        val localDns = servers.first { it.asJsonObject.get("tag")?.asString == "local-dns" }
        if (localDns.asJsonObject.isFakeIpServer()) { throw IllegalArgumentException("Server rules require a real local-dns server") }

        // Nothing to rewrite when the configuration already carries every managed setting and rule.
        val complete = fakeIpTags.isEmpty() &&
            (!useCountryRules || ruleFiles.all { (tag, fileName) ->
                ruleSets.any { element ->
                    val rule = element.asJsonObject
                    rule.get("tag")?.asString == tag &&
                            rule.get("type")?.asString == "local" &&
                            rule.get("format")?.asString == "binary" &&
                            rule.get("path")?.asString == File(directory!!, fileName).absolutePath
                }
            }) &&
                    dns.get("final")?.asString == "remote" &&
                    route.get("final")?.asString == "proxy" &&
                    route.get("default_domain_resolver")?.asString == "local-dns" &&
                    routeRules.contains(obj("port" to 53, "action" to "hijack-dns")) &&
                    routeRules.contains(
                        obj(
                            "protocol" to "dns",
                            "action" to "hijack-dns"
                        )
                    ) &&
                    routeRules.contains(
                        obj(
                            "protocol" to "bittorrent",
                            "outbound" to "direct"
                        )
                    ) &&
                    (!useCountryRules || (
                            routeRules.contains(
                                obj(
                                    "rule_set" to listOf("ru-blocked"),
                                    "outbound" to "proxy"
                                )
                            ) &&
                                    routeRules.contains(
                                        obj(
                                            "rule_set" to listOf("ru-blocked-geoip"),
                                            "outbound" to "proxy"
                                        )
                                    ) &&
                                    routeRules.contains(
                                        obj(
                                            "rule_set" to listOf("ru-geoip"),
                                            "outbound" to
                                                    "direct"
                                        )
                                    ) &&
                                    routeRules.contains(
                                        obj(
                                            "rule_set" to listOf("ru-custom-direct"),
                                            "outbound" to "direct"
                                        )
                                    ) &&
                                    routeRules.contains(
                                        obj(
                                            "rule_set" to directDomains.drop(1),
                                            "outbound" to "direct"
                                        )
                                    )
                            )) &&
                    routeRules.contains(
                        obj(
                            "action" to "sniff",
                            "sniffer" to listOf(
                                "http",
                                "tls",
                                "quic",
                                "dns", "bittorrent"
                            ),
                            "timeout" to "1000ms"
                        )
                    ) &&
                        routeRules.contains(
                            obj(
                                "ip_cidr" to listOf(
                                    "127.0.0.0/8",
                                    "192.168.0.0/16",
                                    "10.0.0.0/8",
                                    "172.16.0.0/12"
                                ),
                                "outbound" to "direct"
                            )
                        ) &&
                    dnsRules.contains(
                        obj(
                            "query_type" to listOf("HTTPS"),
                            "action" to "reject",
                            "method" to "default",
                            "no_drop" to true
                        )
                    ) &&
                    (!useCountryRules || dnsRules.contains(
                        obj("rule_set" to directDomains, "action" to "route", "server" to "local-dns")
                    )) &&
                    bootstrapDomains.all { domain ->
                        dnsRules.any { element ->
                            val rule = element.asJsonObject
                            // Each bootstrap domain must appear both in some DNS rule aimed at
                            // local-dns and in some direct route rule. It may sit anywhere in
                            // those lists and alongside other domains.
                            rule.get(
                                "server"
                            )
                                ?.asString ==
                                    "local-dns" &&
                                    containsDomain(
                                        rule,
                                        domain
                                    )
                        } &&
                                routeRules.any { element ->
                                    val rule = element.asJsonObject
                                    rule.get(
                                        "outbound"
                                    )
                                        ?.asString ==
                                            "direct" &&
                                            containsDomain(
                                                rule,
                                                domain
                                            )
                                }
                    } &&
                    nodeServerIps.all { ip ->
                        routeRules.any { element ->
                            val rule = element.asJsonObject
                            rule.get(
                                "outbound"
                            )
                                ?.asString ==
                                    "direct" &&
                                    rule.get("ip_cidr")?.isJsonArray == true &&
                                    rule.getAsJsonArray("ip_cidr")
                                        .any {
                                            it.asString ==
                                                    "$ip/32"
                                        }
                        }
                    }

        // contains uses Gson structural equality: key order inside an object doesn't matter, but
        // array order does, so a sniff rule that lists its sniffers in another order counts as
        // absent. Returning here keeps the server edits made above. DNS options such as strategy
        // and the order of the rules are not compared, only presence.
        if (complete) return

        // From here the managed values overwrite whatever was there; the conflict checks above
        // already limited final and the default resolver to compatible values.
        dns.addProperty("final", "remote")
        dns.addProperty("strategy", "ipv4_only")
        dns.addProperty("independent_cache", true)
        dns.addProperty("reverse_mapping", true)
        dns.remove("fakeip")
        // Managed DNS rules go first, followed by the existing rules. Fake-IP rules, rules aimed
        // at stripped fake-IP tags and exact duplicates are dropped, so repeated runs don't grow
        // the list.
        val managedDnsRules = JsonArray().apply {
            add(
                obj(
                    "query_type" to listOf("HTTPS"),
                    "action" to "reject",
                    "method" to "default",
                    "no_drop" to true
                )
            )
            if (useCountryRules) {
                add(obj("rule_set" to directDomains, "action" to "route", "server" to "local-dns"))
            }
            if (bootstrapDomains.isNotEmpty()) {
                add(
                    obj(
                        "domain" to bootstrapDomains,
                        "action" to "route",
                        "server" to "local-dns"
                    )
                )
            }
            dnsRules.forEach { element ->
                val rule = element.asJsonObject
                if (!rule.isFakeIpDnsRule() && rule.get("server")?.asString !in fakeIpTags && !contains(element)) add(element.deepCopy())
            }
        }
        dns.add("rules", managedDnsRules)

        // With country rules on, existing entries with managed tags are dropped and the managed
        // entries from ruleFiles are appended after the others. An existing entry is accepted only
        // if it equals the managed one in all four keys. With country rules off, every entry is
        // copied unchanged.
        val managedRuleSets = JsonArray().apply {
            ruleSets.forEach { element ->
                val tag = element.asJsonObject.get("tag")?.asString
                if (!useCountryRules || tag == null || tag !in ruleFiles) add(element.deepCopy())
            }
            if (useCountryRules) {
                ruleFiles.forEach { (tag, fileName) ->
                    val value = obj(
                        "type" to "local",
                        "tag" to tag,
                        "format" to "binary",
                        "path" to File(directory!!, fileName).absolutePath
                    )
                    val existing = ruleSets.firstOrNull { element ->
                        element.asJsonObject.get("tag")?.asString == tag
                    }
                    require(existing == null || existing.asJsonObject == value) {
                        "Rule set tag $tag conflicts with server rules"
                    }
                    add(value)
                }
            }
        }
        // rule_set is written only when there is something managed or the key already existed, so
        // a config without it does not gain an empty array.
        if (useCountryRules || route.has("rule_set")) route.add("rule_set", managedRuleSets)
        route.addProperty("final", "proxy")
        route.addProperty("default_domain_resolver", "local-dns")
        // Outbounds with a server field and no resolver of their own get local-dns, so their
        // server names are not resolved through remote, which itself goes via the proxy outbound.
        outbounds.forEach { element ->
            val server = element.asJsonObject
            if (server.has("server") && !server.has("domain_resolver")) {
                server.addProperty("domain_resolver", "local-dns")
            }
        }

        // The final order is sniff, the two DNS hijacks, the surviving existing rules, then
        // bittorrent, node IPs, bootstrap domains, private ranges and the country rule sets.
        // Because the router checks rules in sequence, existing rules that match earlier take
        // precedence over the managed tail.
        val maintainedRules = JsonArray().apply {
            add(
                obj(
                    "action" to "sniff",
                    "sniffer" to listOf("http", "tls", "quic", "dns", "bittorrent"),
                    "timeout" to "1000ms"
                )
            )
            add(obj("port" to 53, "action" to "hijack-dns"))
            add(obj("protocol" to "dns", "action" to "hijack-dns"))
            routeRules.forEach { element ->
                val rule = element.asJsonObject
                // A bare {"action":"sniff"} and the two-key private-IP direct rule are dropped,
                // since the managed sniff rule and the private CIDR rule take their place; any
                // extra key keeps the rule.
                val legacySniff =
                    rule.entrySet().size == 1 && rule.get("action")?.asString == "sniff"
                val legacyPrivate = rule.entrySet().size == 2 &&
                        rule.get("ip_is_private")?.asBoolean == true &&
                        rule.get("outbound")?.asString == "direct"
                if (!legacySniff && !legacyPrivate && !contains(rule)) {
                    add(rule.deepCopy())
                }
            }
            add(obj("protocol" to "bittorrent", "outbound" to "direct"))
            if (nodeServerIps.isNotEmpty()) {
                add(
                    obj(
                        "ip_cidr" to nodeServerIps.map { "$it/32" },
                        "outbound" to "direct"
                    )
                )
            }
            if (bootstrapDomains.isNotEmpty()) {
                add(obj("domain" to bootstrapDomains, "outbound" to "direct"))
            }
            add(
                obj(
                    "ip_cidr" to listOf("127.0.0.0/8", "192.168.0.0/16", "10.0.0.0/8", "172.16.0.0/12"),
                    "outbound" to "direct"
                )
            )
            // Custom-direct domains and Russian geoip go direct ahead of the two blocked lists,
            // which go to proxy; the remaining domain sets go direct last.
            if (useCountryRules) {
                add(obj("rule_set" to listOf("ru-custom-direct"), "outbound" to "direct"))
                add(obj("rule_set" to listOf("ru-geoip"), "outbound" to "direct"))
                add(obj("rule_set" to listOf("ru-blocked"), "outbound" to "proxy"))
                add(obj("rule_set" to listOf("ru-blocked-geoip"), "outbound" to "proxy"))
                add(obj("rule_set" to directDomains.drop(1), "outbound" to "direct"))
            }
        }
        // Keeps the first copy of each rule. On a second run, managed rules carried over from the
        // old list keep their old positions and the newly appended copies are dropped, so a user
        // rule that followed the old bittorrent rule stays after it.
        val deduplicated = JsonArray().apply {
            maintainedRules.forEach { rule -> if (!contains(rule)) add(rule) }
        }
        route.add("rules", deduplicated)
    }

    /**
     * A resolver field may be a plain tag string or an object with a server key; both forms are
     * rewritten, and other shapes are left untouched.
     */
    private fun replaceResolver(target: JsonObject, key: String, replacement: String) {
        val value = target.get(key) ?: return
        if (value.isJsonPrimitive && value.asString == "google-dns") {
            target.addProperty(key, replacement)
        } else if (value.isJsonObject && value.asJsonObject.get("server")?.asString == "google-dns") {
            value.asJsonObject.addProperty("server", replacement)
        }
    }

    /**
     * Recurses through arrays and nested rules lists, so logical rules that wrap sub-rules are
     * rewritten as well.
     */
    private fun replaceDnsRuleServers(element: JsonElement) {
        when {
            element.isJsonArray -> element.asJsonArray.forEach(::replaceDnsRuleServers)
            element.isJsonObject -> {
                val rule = element.asJsonObject
                val server = rule.get("server")
                if (server?.isJsonPrimitive == true && server.asString == "google-dns") {
                    rule.addProperty("server", "remote")
                }
                rule.get("rules")?.let(::replaceDnsRuleServers)
            }
        }
    }

    /**
     * domain may be a single string or an array; a missing key or any other type never matches.
     */
    private fun containsDomain(rule: JsonObject, domain: String): Boolean {
        val value = rule.get("domain") ?: return false
        return if (value.isJsonArray) value.asJsonArray.any { it.asString == domain } else {
            value.isJsonPrimitive && value.asString == domain
        }
    }

    /**
     * mapOf keeps the argument order and Lists become JSON arrays. Since contains compares the
     * results structurally, list order affects matching but key order does not.
     */
    private fun obj(vararg entries: Pair<String, Any>): JsonObject =
        gson.toJsonTree(mapOf(*entries)).asJsonObject

    private fun usesTypeStyle(servers: JsonArray): Boolean =
        servers.any { it.asJsonObject.has("type") && !it.asJsonObject.has("address") }

    private fun dnsServer(tag: String, host: String, type: String, detour: String, typeStyle: Boolean): JsonObject =
        if (typeStyle) {
            obj("tag" to tag, "type" to type, "server" to host, "detour" to detour)
        } else {
            val address = if (type == "tls") "tls://$host" else host
            obj("tag" to tag, "address" to address, "detour" to detour)
        }

    private fun isGoogleDns(server: JsonObject): Boolean {
        return server.get("tag")?.asString == "google-dns" && (
                server.get("address")?.asString.orEmpty().contains("8.8.8.8") ||
                        server.get("server")?.asString == "8.8.8.8" ||
                        (server.get("address")?.asString.orEmpty()+server.get("server")?.asString.orEmpty()).isBlank()
                )
    }

    private fun isCompatibleRemote(server: JsonObject): Boolean {
        return server.get("address")?.asString.orEmpty().contains("8.8.8.8") ||
                server.get("server")?.asString == "8.8.8.8"
    }

    private fun JsonObject.hasDetour(detour: String) = get("detour")?.asString == detour

    /**
     * Any one of the four markers is enough, including the dns-fakeip tag on its own.
     */
    private fun JsonObject.isFakeIpServer(): Boolean =
        get("type")?.asString == "fakeip" ||
                get("server")?.asString == "fakeip" ||
                get("address")?.asString == "fakeip" || get("tag")?.asString == "dns-fakeip"

    private fun stripFakeIpServers(servers: JsonArray) {
        // Iterates from the end so that removing an entry doesn't shift the indices still to be
        // checked.
        for (index in servers.size() - 1 downTo 0) {
            if (servers[index].asJsonObject.isFakeIpServer()) servers.remove(index)
        }
    }

    /**
     * Catches rules that name the two fixed fake-IP tags. Rules aimed at other stripped fake-IP
     * servers are caught by the fakeIpTags check in apply.
     */
    private fun JsonObject.isFakeIpDnsRule(): Boolean {
        val target = get("server")?.asString.orEmpty()
        return target == "dns-fakeip" || target == "fakeip"
    }
}
