/*
 * Turns proxy share links into JSON proxy configs with fake-IP DNS, a tun inbound and routing
 * rules, and also persists a session id, decrypts packed configs and picks the fastest node.
 * parseUriAsProxyNode looks at the scheme and hands the link to a parser that returns a ProxyNode.
 * buildVaultConfig then serializes that node together with DNS and route rules; for socks it first
 * tries to patch the bundled baps.json template instead. Ad domain lists are read from an asset on
 * every build and are sent to the direct outbound and the local DNS server. The stored session id
 * is spliced into socks usernames and passwords while they are parsed.
 */
package com.elrinix.linkbox.core

import android.content.Context
import android.util.Base64
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.annotations.SerializedName
import com.google.gson.reflect.TypeToken
import java.io.File
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URI
import java.net.URLDecoder
import java.util.Locale
import java.util.zip.CRC32
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

@Suppress("unused")
object GoxBoxConfigGenerator {
    private const val TAG_DIRECT = "direct"
    private const val TAG_DNS_FAKEIP = "dns-fakeip"
    /**
     * Must match the literal "local-dns" tag given to the second DNS server in buildVaultConfig
     * and in ensureLocalDnsServer, because DNS rules point at that server by name.
     */
    private const val TAG_LOCAL_DNS = "local-dns"

    /**
     * With GCM and no padding, the JCE provider expects the authentication tag to sit at the end
     * of the ciphertext passed to doFinal.
     */
    private const val AES_GCM_TRANSFORMATION = "AES/GCM/NoPadding"
    /**
     * Expected shape is {"domain": [...], "domain_suffix": [...]}, and both keys are optional; see
     * AdDomains.
     */
    private const val AD_DOMAINS_ASSET = "ad_domains.json"

    private const val AES_KEY = "12345678901234567890123456789012"

    /**
     * Returns the stored id when one exists, so every later call and every credential built from
     * it reuses the same value. Otherwise it takes the CRC32 of the device id plus nanoTime, keeps
     * the value modulo 10^8 and zero-pads it to 8 digits. For example, a CRC of 3141592653 gives
     * "41592653" and a CRC of 1234 gives "00001234".
     */
    fun getOrCreateSessionId(context: Context): String {
        val prefs = context.getSharedPreferences("goxbox_settings", Context.MODE_PRIVATE)
        prefs.getString("user_session_id", null)?.let { return it }

        val raw = getPersistentDeviceId(context) + System.nanoTime()
        val crc = CRC32().also { it.update(raw.toByteArray()) }
        // Берем ровно 8 цифр
        val id = String.format("%08d", crc.value % 100000000L)

        // apply() writes to disk asynchronously, but the in-memory preferences already return the
        // new id to the next call.
        prefs.edit().putString("user_session_id", id).apply()
        return id
    }

    /**
     * Expects a 12-byte nonce followed by the ciphertext with its 128-bit tag. Input shorter than
     * 12 bytes makes sliceArray throw, and a tag mismatch makes doFinal throw; neither is caught
     * here. The plaintext is decoded with the platform default charset.
     */
    fun decryptVaultConfig(data: ByteArray): String {
        // The key bytes come from the platform charset, and their byte length selects the AES key
        // size; 32 bytes means AES-256.
        val keyBytes = AES_KEY.toByteArray()
        val iv = data.sliceArray(0..11)
        val ciphertext = data.sliceArray(12 until data.size)

        val cipher = Cipher.getInstance(AES_GCM_TRANSFORMATION)
        val keySpec = SecretKeySpec(keyBytes, "AES")
        val parameterSpec = GCMParameterSpec(128, iv)
        cipher.init(Cipher.DECRYPT_MODE, keySpec, parameterSpec)

        val decryptedBytes = cipher.doFinal(ciphertext)
        return String(decryptedBytes)
    }

    /**
     * The UUID fallback is generated fresh on every call, so only the value that
     * getOrCreateSessionId stores stays stable across calls.
     */
    @JvmStatic
    fun getPersistentDeviceId(context: Context): String {
        val androidId = android.provider.Settings.Secure.getString(
            context.contentResolver,
            android.provider.Settings.Secure.ANDROID_ID
        )

        // ANDROID_ID, если он есть и не является известной заглушкой
        if (!androidId.isNullOrEmpty() && androidId != "9774d56d682e549c") {
            return androidId
        }

        // Иначе случайный UUID
        return java.util.UUID.randomUUID().toString()
    }

    /**
     * Text that already looks like a JSON object is returned unchanged, and an unknown scheme
     * gives an empty string. Exceptions thrown by the parsers, such as splitProxyUri on a link
     * without '@' or a port, are not caught here.
     */
    @JvmOverloads
    fun generateConfigFromVlessUri(vlessUri: String, countryCode: String? = null): String {
        if (isJsonConfig(vlessUri)) return vlessUri
        val node = parseUriAsProxyNode(vlessUri, countryCode) ?: return ""
        return buildVaultConfig(node)
    }

    /**
     * Checks only the outer braces after trimming, not whether the JSON is valid; "{x}" passes.
     */
    fun isJsonConfig(config: String): Boolean {
        val trimmed = config.trim()
        return trimmed.startsWith("{") && trimmed.endsWith("}")
    }

    /**
     * Merges the server's domain, the node's bootstrap domains and its original server into one
     * list. Each entry is normalized through domainNameOrNull and repeats are dropped, and the
     * first occurrence keeps its position.
     */
    fun nodeDirectDomains(node: ProxyNode): List<String> {
        return buildList {
            addAll(bootstrapDomains(node))
            node.bootstrapDomains.forEach { domainNameOrNull(it)?.let { domain -> if (!contains(domain)) add(domain) } }
            domainNameOrNull(node.originalServer)?.let { domain -> if (!contains(domain)) add(domain) }
        }
    }

    /**
     * Re-parses the link with the new country code, so applyCountrySessionHint rewrites the
     * password's CC-digits token, and then writes the link back out in host:port:user:pass form.
     * For example, password "zone-de-12345678" with code "FR" and session "00412345" becomes
     * "zone-FR-00412345". The input is returned unchanged when the server, username or password is
     * missing.
     */
    fun replaceSocksCountryCode(uri: String, countryCode: String): String {
        val node = parseSocksProxyNode(uri, countryCode)
        val raw = node.raw
        val user = raw?.get("username")?.toString()?.takeIf { it.isNotBlank() }
        val pass = raw?.get("password")?.toString()?.takeIf { it.isNotBlank() }
        if (node.server.isBlank() || user == null || pass == null) return uri
        return "socks5://${node.server}:${node.port}:$user:$pass"
    }

    /**
     * Socks nodes use the template path first and fall back to the generic build when baps.json is
     * missing or blank. The DNS rules are checked in order: the proxy's own host goes to
     * local-dns, then ad domains go to local-dns, then everything from tun-in gets fake IPs.
     * Anything left over resolves through google-dns.
     */
    fun buildVaultConfig(best: ProxyNode): String {
        if (best.type == "socks") {
            buildSocksConfig(best)?.let { return it }
        }
        val proxyOut = mutableMapOf<String, Any>(
            "type" to best.type,
            "tag" to best.tag,
            "server" to best.server,
            "server_port" to best.port
        )
        val directOut = mutableMapOf<String, Any>("type" to "direct", "tag" to "direct")

        // Raw keys are copied after the base fields, so a raw "type", "tag", "server" or
        // "server_port" replaces the value set above.
        best.raw?.let { proxyOut.putAll(it.mapKeys { (k, _) -> k.toString() }) }

        val adDomains = loadAdDomains()
        val bootstrapDomains = bootstrapDomains(best)
        val dnsRules = mutableListOf<DnsRule>()
        // The third argument names the outbound tag each server is tied to: "proxy" for google-dns
        // and "direct" for local-dns.
        val dnsServers = listOf(
            DnsServer("google-dns", "tls://8.8.8.8", "proxy"),
            DnsServer("local-dns", "77.88.8.8", "direct"),
            DnsServer(TAG_DNS_FAKEIP, "fakeip")
        )
        if (bootstrapDomains.isNotEmpty()) {
            // The proxy's own hostname is resolved by local-dns over the direct outbound, so
            // reaching the proxy does not depend on DNS that itself goes through the proxy.
            dnsRules.add(DnsRule(server = TAG_LOCAL_DNS, domain = bootstrapDomains))
        }
        adDnsRule(adDomains)?.let { dnsRules.add(it) }
        // This rule comes last so that the bootstrap and ad rules above take the domains they
        // match before tun-in traffic falls through to fake IPs.
        dnsRules.add(DnsRule(server = TAG_DNS_FAKEIP, inbound = listOf("tun-in")))

        val config = SingBoxConfig(
            dns = DnsConfig(
                servers = dnsServers,
                rules = dnsRules.toList(),
                `final` = "google-dns",
                fakeip = FakeIpConfig(
                    enabled = true
                )
            ),
            inbounds = listOf(Inbound()),
            outbounds = listOf(proxyOut, directOut),

            route = RouteConfig(
                autoDetectInterface = true,
                rules = buildList {
                    add(RouteRule(protocol = "dns", action = "hijack-dns"))
                    // Private addresses are sent to the direct outbound before sniffing, so LAN
                    // traffic never reaches the domain rules.
                    add(RouteRule(ipIsPrivate = true, outbound = "direct"))

                    // Sniffing comes before the ad rule so that domain and domain_suffix matching
                    // has a sniffed domain to test.
                    add(RouteRule(action = "sniff"))
                    adRouteRule(adDomains)?.let { add(it) }

                    // This rule sends only ports 80 and 443 to the proxy.
                    add(RouteRule(port = listOf(80, 443), outbound = "proxy"))
                }.toList(),
                "proxy",
                defaultDomainResolver = "local-dns"
            )
        )

        return GsonBuilder().create().toJson(config)
    }

    /**
     * Returns null when baps.json cannot be read, which makes buildVaultConfig build the generic
     * config instead. Only the first outbound with type socks and tag proxy gets the node's
     * connection fields. If the template has no outbounds list, it is re-serialized as is and no
     * ad rules are added.
     */
    private fun buildSocksConfig(best: ProxyNode): String? {
        val rawMap = best.raw?.mapKeys { (k, _) -> k.toString() } ?: emptyMap<String, Any>()
        val user = rawMap["username"]?.toString()?.takeIf { it.isNotBlank() }
        val pass = rawMap["password"]?.toString()?.takeIf { it.isNotBlank() }

        val assetText = runCatching {
            GoxBoxVpnEngine.application.assets.open("baps.json")
                .bufferedReader()
                .use { it.readText() }
        }.getOrNull()
        if (assetText.isNullOrBlank()) return null

        val type = object : TypeToken<MutableMap<String, Any?>>() {}.type
        val root: MutableMap<String, Any?> = Gson().fromJson(assetText, type)
        // The template must be a JSON object whose "outbounds" entry is an array; anything else
        // leaves the template unpatched.
        val outbounds = root["outbounds"] as? MutableList<*> ?: return GsonBuilder().create().toJson(root)
        val proxyOut = outbounds.firstOrNull { item ->
            val map = item as? Map<*, *> ?: return@firstOrNull false
            map["type"]?.toString() == "socks" && map["tag"]?.toString() == "proxy"
        } as? MutableMap<String, Any?>

        if (proxyOut != null) {
            proxyOut["type"] = best.type
            proxyOut["tag"] = best.tag
            proxyOut["server"] = best.server
            proxyOut["server_port"] = best.port
            // A missing or blank version in the node's raw map defaults to "5", and missing
            // credentials become empty strings.
            val version = rawMap["version"]?.toString()?.takeIf { it.isNotBlank() } ?: "5"
            proxyOut["version"] = version
            proxyOut["username"] = user ?: ""
            proxyOut["password"] = pass ?: ""
        }

        // Re-parses the serialized map into a JsonObject tree so that the ad helpers can edit it
        // in place.
        val rootObj = JsonParser.parseString(GsonBuilder().create().toJson(root)).asJsonObject
        applyLocalAdTraffic(rootObj)
        return GsonBuilder().create().toJson(rootObj)
    }

    /**
     * Does nothing when there are no ad domains. Otherwise it makes sure a direct outbound and a
     * local-dns server exist, puts the DNS ad rule ahead of the template's rules, and puts the
     * route ad rule just before the first proxy rule that has a port. For example, [hijack,
     * private, ports→proxy] becomes [hijack, private, ad→direct, ports→proxy]; if no such rule
     * exists, the ad rule is appended at the end.
     */
    private fun applyLocalAdTraffic(root: JsonObject) {
        val adDomains = loadAdDomains()
        if (adDomains.domains.isEmpty() && adDomains.domainSuffixes.isEmpty()) return

        ensureDirectOutbound(root)
        ensureLocalDnsServer(root)

        // Without a "dns" object in the template, no DNS ad rule is added, and
        // ensureLocalDnsServer has already returned without adding a server.
        root.getAsJsonObject("dns")?.let { dns ->
            val rules = dns.getAsJsonArray("rules") ?: JsonArray().also { dns.add("rules", it) }
            val updated = JsonArray()
            updated.add(adDomainMatch(adDomains, "server" to "local-dns"))
            rules.forEach { updated.add(it) }
            dns.add("rules", updated)
        }

        val route = root.getAsJsonObject("route") ?: JsonObject().also { root.add("route", it) }
        // Sets local-dns as the resolver only when the template leaves it missing or blank.
        if (route.get("default_domain_resolver")?.asString.isNullOrBlank()) {
            route.addProperty("default_domain_resolver", "local-dns")
        }
        val rules = route.getAsJsonArray("rules") ?: JsonArray().also { route.add("rules", it) }
        val updatedRules = JsonArray()
        var inserted = false
        val adRule = adDomainMatch(adDomains, "outbound" to "direct")
        rules.forEach { rule ->
            val obj = rule.asJsonObject
            val broadProxyMatch = obj.get("outbound")?.asString == "proxy" &&
                obj.get("port") != null
            if (!inserted && broadProxyMatch) {
                updatedRules.add(adRule)
                inserted = true
            }
            updatedRules.add(rule)
        }
        if (!inserted) updatedRules.add(adRule)
        route.add("rules", updatedRules)
    }

    private fun ensureDirectOutbound(root: JsonObject) {
        val outbounds = root.getAsJsonArray("outbounds") ?: JsonArray().also { root.add("outbounds", it) }
        // Each outbound entry must be a JSON object, because asJsonObject throws on anything else.
        val exists = outbounds.any { it.asJsonObject.get("tag")?.asString == "direct" }
        if (!exists) {
            val out = JsonObject().apply {
                addProperty("type", "direct")
                addProperty("tag", "direct")
            }
            outbounds.add(out)
        }
    }

    /**
     * Adds local-dns with the same address and detour that buildVaultConfig uses, and only when a
     * dns section exists and has no server with that tag yet.
     */
    private fun ensureLocalDnsServer(root: JsonObject) {
        val dns = root.getAsJsonObject("dns") ?: return
        val servers = dns.getAsJsonArray("servers") ?: JsonArray().also { dns.add("servers", it) }
        val exists = servers.any { it.asJsonObject.get("tag")?.asString == "local-dns" }
        if (!exists) {
            val server = JsonObject().apply {
                addProperty("tag", "local-dns")
                addProperty("address", "77.88.8.8")
                addProperty("detour", "direct")
            }
            servers.add(server)
        }
    }

    /**
     * Empty lists become null, and Gson's default settings leave null fields out of the JSON, so
     * the rule lists only the keys that have domains.
     */
    private fun adDnsRule(adDomains: AdDomains): DnsRule? {
        if (adDomains.domains.isEmpty() && adDomains.domainSuffixes.isEmpty()) return null
        return DnsRule(
            server = "local-dns",
            domain = adDomains.domains.takeIf { it.isNotEmpty() },
            domainSuffix = adDomains.domainSuffixes.takeIf { it.isNotEmpty() }
        )
    }

    /**
     * Returns null when both lists are empty, so buildList adds no ad route rule at all.
     */
    private fun adRouteRule(adDomains: AdDomains): RouteRule? {
        if (adDomains.domains.isEmpty() && adDomains.domainSuffixes.isEmpty()) return null
        return RouteRule(
            domain = adDomains.domains.takeIf { it.isNotEmpty() },
            domainSuffix = adDomains.domainSuffixes.takeIf { it.isNotEmpty() },
            outbound = "direct"
        )
    }

    /**
     * For example, the action pair "server" to "local-dns" with one domain produces
     * {"domain":["a.com"],"server":"local-dns"}; domain_suffix is added only when it has entries.
     */
    private fun adDomainMatch(adDomains: AdDomains, action: Pair<String, String>): JsonObject {
        val obj = JsonObject()
        if (adDomains.domains.isNotEmpty()) {
            obj.add("domain", Gson().toJsonTree(adDomains.domains))
        }
        if (adDomains.domainSuffixes.isNotEmpty()) {
            obj.add("domain_suffix", Gson().toJsonTree(adDomains.domainSuffixes))
        }
        obj.addProperty(action.first, action.second)
        return obj
    }

    /**
     * A missing asset or a parse failure gives an empty AdDomains, which turns off every ad rule
     * in both build paths.
     */
    private fun loadAdDomains(): AdDomains {
        val text = loadAssetText(AD_DOMAINS_ASSET) ?: return AdDomains()
        return runCatching { Gson().fromJson(text, AdDomains::class.java) }.getOrNull() ?: AdDomains()
    }

    /**
     * App assets are tried first, then the two paths relative to the process working directory.
     * The result is null when none of them yields text.
     */
    private fun loadAssetText(fileName: String): String? {
        val app = runCatching { GoxBoxVpnEngine.application }.getOrNull()
        if (app != null) {
            val fromAssets = runCatching {
                app.assets.open(fileName).bufferedReader().use { it.readText() }
            }.getOrNull()
            if (!fromAssets.isNullOrBlank()) return fromAssets
        }
        val candidates = listOf(
            File("src/main/assets/$fileName"),
            File("goxbox/src/main/assets/$fileName")
        )
        return candidates.firstOrNull { it.exists() }?.readText()
    }

    /**
     * Both getters drop repeats while keeping the first order, and they recompute the list on each
     * access.
     */
    private data class AdDomains(
        val domain: List<String> = emptyList(),
        @SerializedName("domain_suffix") val domainSuffix: List<String> = emptyList()
    ) {
        val domains: List<String>
            get() = domain.distinct()
        val domainSuffixes: List<String>
            get() = domainSuffix.distinct()
    }

    // --- ПАРСЕРЫ ПРОТОКОЛОВ ---

    fun parseUriAsProxyNode(uri: String, countryCode: String? = null): ProxyNode? {
        // Scheme matching is case-sensitive after trimming, and any other scheme gives null.
        val trimmed = uri.trim()
        return when {
            trimmed.startsWith("vless://") -> parseVlessProxyNode(trimmed)
            trimmed.startsWith("vmess://") -> parseVmessProxyNode(trimmed)
            trimmed.startsWith("trojan://") -> parseTrojanProxyNode(trimmed)
            trimmed.startsWith("hysteria2://") -> parseHy2ProxyNode(trimmed)
            trimmed.startsWith("socks5://") || trimmed.startsWith("socks://") -> parseSocksProxyNode(trimmed, countryCode)
            else -> null
        }
    }

    /**
     * Defaults when parameters are missing: network is "tcp" unless type=udp, so types such as ws
     * also become tcp. packet_encoding is the mode value unless it is blank or "multi", in which
     * case it is xudp. TLS is on unless security=none, and a missing security counts as reality.
     * SNI comes from sni, then servername, then a fixed name. Reality is on for security reality
     * or missing, or whenever pbk or sid is present.
     */
    fun parseVlessProxyNode(uri: String): ProxyNode {
        val parsed = splitProxyUri(uri.trim())
        val out = linkedMapOf<String, Any>(
            "uuid" to parsed.userInfo,
            "network" to when (parsed.params["type"]?.takeIf { it.isNotBlank() }?.lowercase(Locale.US) ?: "tcp") {
                "udp" -> "udp"
                else -> "tcp"
            },
            "packet_encoding" to (parsed.params["mode"]?.takeIf { it.isNotBlank() }?.takeIf { !it.equals("multi", ignoreCase = true) } ?: "xudp"),
            "tls" to mapOf(
                "enabled" to !(parsed.params["security"]?.takeIf { it.isNotBlank() } ?: "reality").equals("none", ignoreCase = true),
                "server_name" to (parsed.params["sni"]?.takeIf { it.isNotBlank() } ?: parsed.params["servername"]?.takeIf { it.isNotBlank() } ?: "www.apple.com"),
                "utls" to mapOf(
                    "enabled" to true,
                    "fingerprint" to (parsed.params["fp"]?.takeIf { it.isNotBlank() } ?: "chrome")
                ),
                "reality" to mapOf(
                    "enabled" to ((parsed.params["security"]?.takeIf { it.isNotBlank() } ?: "reality").equals("reality", ignoreCase = true) || parsed.params["pbk"]?.isNotBlank() == true || parsed.params["sid"]?.isNotBlank() == true),
                    "public_key" to (parsed.params["pbk"] ?: ""),
                    "short_id" to (parsed.params["sid"] ?: "")
                )
            )
        )
        // flow is added only when it is non-blank, so the outbound has no empty flow key.
        parsed.params["flow"]?.takeIf { it.isNotBlank() }?.let { out["flow"] = it }
        return ProxyNode("vless", "proxy", parsed.server.trim(), parsed.port, out, bootstrapDomains = listOfNotNull(domainNameOrNull(parsed.server)))
    }

    private fun bootstrapDomains(node: ProxyNode): List<String> {
        return listOfNotNull(domainNameOrNull(node.server))
    }

    private fun domainNameOrNull(value: String?): String? {
        val normalized = value.orEmpty().trim().trim('[', ']').lowercase(Locale.US)
        if (normalized.isBlank()) return null
        if (normalized == "localhost") return null
        if (normalized.all { it.isDigit() || it == '.' }) return null
        if (normalized.contains(':')) return null
        return normalized
    }

    fun parseVmessProxyNode(uri: String): ProxyNode {
        val base64Part = uri.removePrefix("vmess://")
        val jsonStr = String(Base64.decode(base64Part, Base64.DEFAULT))
        val json: Map<String, Any> = Gson().fromJson(jsonStr, object : TypeToken<Map<String, Any>>() {}.type)
        return ProxyNode("vmess", "proxy", json["add"].toString(), json["port"].toString().toDouble().toInt(), json)
    }

    /**
     * The userInfo is used as the password without percent-decoding.
     */
    fun parseTrojanProxyNode(uri: String): ProxyNode {
        val parsed = splitProxyUri(uri)
        return ProxyNode("trojan", "proxy", parsed.server, parsed.port, mutableMap().apply { putIfNotNull("sni", parsed.params["sni"]); putIfNotNull("password", parsed.userInfo) })
    }

    /**
     * The userInfo becomes the auth value without percent-decoding.
     */
    fun parseHy2ProxyNode(uri: String): ProxyNode {
        val parsed = splitProxyUri(uri)
        return ProxyNode("hysteria2", "proxy", parsed.server, parsed.port, mutableMap().apply { putIfNotNull("sni", parsed.params["sni"]); putIfNotNull("auth", parsed.userInfo) })
    }

    /**
     * The country hint is taken from the argument first, then from a two-letter fragment, then
     * from the cc or country query keys. Credentials come from the URI userInfo first, then from a
     * ":user:pass" path. URI() throws on illegal syntax, and that exception is not caught here.
     */
    fun parseSocksProxyNode(uri: String, countryCode: String? = null): ProxyNode {
        val parsed = URI(uri)
        val countryHint = countryCode?.trim()?.takeIf { it.isNotBlank() }
            ?: extractCountryCodeHint(parsed.query, parsed.fragment)
        val userInfoRaw = parsed.userInfo?.trim().orEmpty()
        val pathAuthRaw = parsed.rawPath?.trim().orEmpty()

        val (authFromUserInfoUser, authFromUserInfoPass) = if (userInfoRaw.isNotBlank()) {
            // URI.userInfo is already percent-decoded, so the parts are not decoded again.
            val parts = userInfoRaw.split(":", limit = 2)
            val user = parts.getOrElse(0) { "" }.takeIf { it.isNotBlank() }
            val pass = parts.getOrElse(1) { "" }.takeIf { it.isNotBlank() }
            user to pass
        } else {
            null to null
        }

        // Если userInfo пуст, учетные данные берем из rawPath вида ":user:pass".
        val (authFromPathUser, authFromPathPass) = if (userInfoRaw.isBlank() && pathAuthRaw.startsWith(":")) {
            val parts = pathAuthRaw.removePrefix(":").split(":", limit = 2)
            val user = URLDecoder.decode(parts.getOrElse(0) { "" }, "UTF-8").takeIf { it.isNotBlank() }
            val pass = URLDecoder.decode(parts.getOrElse(1) { "" }, "UTF-8").takeIf { it.isNotBlank() }
            user to pass
        } else {
            null to null
        }

        var server = parsed.host.orEmpty()
        var port = parsed.port.takeIf { it > 0 } ?: 0
        var username = authFromUserInfoUser ?: authFromPathUser
        var password = authFromUserInfoPass ?: authFromPathPass

        val hasDirectFields = server.isNotBlank() && port != 0 && (username != null || password != null)
        if (!hasDirectFields) {
            parseSocksColonFormat(uri)?.let { parsedFallback ->
                if (server.isBlank()) server = parsedFallback.host
                if (port == 0) port = parsedFallback.port
                if (username.isNullOrBlank()) username = parsedFallback.username
                if (password.isNullOrBlank()) password = parsedFallback.password
            }
        }

        if (port == 0) port = 1080
        // Vendor session tokens are replaced in both username and password, but the country token
        // is rewritten only in a non-blank password.
        val resolvedUsername = applyVendorSessionHint(username)
        val resolvedPassword = applyVendorSessionHint(password)
            .let { if (!it.isNullOrBlank()) applyCountrySessionHint(it, countryHint) else it }

        return ProxyNode("socks", "proxy", server, port, mutableMap().apply {
            put("version", "5")
            putIfNotNull("username", resolvedUsername)
            putIfNotNull("password", resolvedPassword)
        }, bootstrapDomains = listOfNotNull(domainNameOrNull(server)))
    }

    /**
     * For example, "#de" gives "DE", "?cc=fr" gives "FR" and "?country=usa" gives null, because
     * the code must be exactly two letters.
     */
    private fun extractCountryCodeHint(query: String?, fragment: String?): String? {
        val fragmentToken = fragment?.trim().orEmpty()
        if (fragmentToken.length == 2 && fragmentToken.all { it.isLetter() }) {
            return fragmentToken.uppercase(Locale.US)
        }

        val rawQuery = query?.trim().orEmpty()
        if (rawQuery.isBlank()) return null

        val pairs = rawQuery.split("&").mapNotNull { chunk ->
            if (!chunk.contains("=")) return@mapNotNull null
            val kv = chunk.split("=", limit = 2)
            kv[0].trim() to kv[1].trim()
        }.toMap()

        val cc = (pairs["cc"] ?: pairs["country"])?.trim().orEmpty()
        val normalized = URLDecoder.decode(cc, "UTF-8")
        return if (normalized.length == 2 && normalized.all { it.isLetter() }) {
            normalized.uppercase(Locale.US)
        } else {
            null
        }
    }

    /**
     * Needs at least four colon-separated parts before any ? or #, otherwise it returns null. An
     * invalid or non-positive port becomes 1080, and all parts after the third are joined back
     * with ':' to form the password.
     */
    private fun parseSocksColonFormat(uri: String): Socks5ColonParts? {
        val payload = uri.substringAfter("://").substringBefore("?").substringBefore("#")
        val parts = payload.split(":")
        if (parts.size < 4) return null

        val host = parts.getOrNull(0)?.trim().orEmpty()
        if (host.isBlank()) return null
        val port = parts.getOrNull(1)?.toIntOrNull()?.takeIf { it > 0 } ?: 1080
        val username = parts.getOrNull(2)
            ?.let { URLDecoder.decode(it, "UTF-8") }
            ?.takeIf { it.isNotBlank() }
        // пароль может содержать ":" — собираем хвост
        val password = URLDecoder.decode(
            parts.drop(3).joinToString(":"),
            "UTF-8"
        ).takeIf { it.isNotBlank() }

        return Socks5ColonParts(
            host = host,
            port = port,
            username = username,
            password = password
        )
    }

    private data class Socks5ColonParts(
        val host: String,
        val port: Int,
        val username: String?,
        val password: String?
    )

    /**
     * Returns null when the application is unavailable or reading the preferences fails, which
     * leaves the callers' values untouched.
     */
    private fun currentSessionId(): String? {
        val app = runCatching { GoxBoxVpnEngine.application }.getOrNull() ?: return null
        return runCatching { getOrCreateSessionId(app) }.getOrNull()
    }

    /**
     * For example, with session "00412345", "u-sessid-abc12-ttl-30" becomes
     * "u-sessid-00412345-ttl-30". Only the id between the markers is replaced, and every match is
     * replaced.
     */
    private fun applyVendorSessionHint(value: String?): String? {
        if (value.isNullOrBlank()) return value
        val session = currentSessionId() ?: return value
        return value
            .replace("{session_uuid}", session)
            // формат: ...sessid-<id>-ttl...
            .replace(Regex("(?<=sessid-)[A-Za-z0-9]+(?=-ttl)"), session)
            // формат: ..._session-<id>_life...
            .replace(Regex("(?<=_session-)[A-Za-z0-9]+(?=_life)"), session)
    }

    /**
     * Rewrites only the first match of two letters, a dash and 8 digits. The country comes from
     * the hint, then the password's own letters in uppercase, then the device locale, then "US".
     * The session comes from the stored id, then the matched digits. For example, "pw-de-11112222"
     * with no hint and session "00412345" becomes "pw-DE-00412345".
     */
    private fun applyCountrySessionHint(password: String, countryHint: String?): String {
        val session = currentSessionId()
        var out = session?.let { password.replace("{session_uuid}", it) } ?: password

        val regex = Regex("([A-Za-z]{2})-(\\d{8})")
        val match = regex.find(out) ?: return out

        val passwordCountry = match.groupValues.getOrNull(1)?.uppercase(Locale.US)
        val finalCc = when {
            !countryHint.isNullOrBlank() -> countryHint.uppercase(Locale.US)
            !passwordCountry.isNullOrBlank() -> passwordCountry
            else -> Locale.getDefault().country.takeIf { it.length == 2 }?.uppercase(Locale.US) ?: "US"
        }

        val finalSession = session ?: match.groupValues.getOrNull(2) ?: return out
        out = out.replaceRange(match.range, "$finalCc-$finalSession")
        return out
    }

    // --- ВСПОМОГАТЕЛЬНЫЕ ИНСТРУМЕНТЫ ---

    fun splitProxyUri(uri: String): ParsedUri {
        val main = uri.substringAfter("://")
        val parts = main.split("@")
        // The format must be userinfo@host:port[/path][?query][#name]. A missing '@' or port throws.
        val userInfo = parts[0]
        val domainParts = parts[1].substringBefore("#").split("?")
        val serverPort = domainParts[0].substringBefore("/").split(":")
        val server = serverPort[0]
        val port = serverPort[1].toInt()
        val restParts = if (domainParts.size > 1) domainParts[1] else ""
        val paramsParts = restParts.split("#")
        val query = paramsParts[0]
        val name = parts[1].substringAfter("#", "").takeIf { it.isNotEmpty() }?.let { URLDecoder.decode(it, "UTF-8") } ?: "node"
        val params = mutableMapOf<String, String>()
        // Pieces without '=' are skipped, and when a key repeats the last value wins. URLDecoder
        // also turns '+' into a space.
        query.split("&").forEach { if (it.contains("=")) { val kv = it.split("=", limit = 2); params[kv[0]] = URLDecoder.decode(kv[1], "UTF-8") } }
        return ParsedUri(userInfo, server, port, params, name)
    }

    /**
     * Measures only the time to open a TCP connection, in milliseconds, on the IO dispatcher. Host
     * lookup happens inside the timed span, because InetSocketAddress resolves the name when it is
     * built. Any failure gives Long.MAX_VALUE as a marker.
     */
    suspend fun measureLatency(node: ProxyNode, timeout: Int = 3000): Long = withContext(Dispatchers.IO) {
        try {
            val start = System.currentTimeMillis()
            Socket().use { it.connect(InetSocketAddress(node.server, node.port), timeout) }
            System.currentTimeMillis() - start
        } catch (e: Exception) { Long.MAX_VALUE }
    }

    /**
     * Probes every node at once and drops the failures marked with Long.MAX_VALUE; for latencies
     * [120, MAX, 85] it picks the 85 ms node. It returns null for an empty list or when every
     * probe fails, and on a tie the earliest node wins.
     */
    suspend fun selectOptimalNode(nodes: List<ProxyNode>): ProxyNode? = coroutineScope {
        nodes.map { async { it to measureLatency(it) } }.awaitAll()
            .filter { it.second < Long.MAX_VALUE }
            .minByOrNull { it.second }?.first
    }
}
