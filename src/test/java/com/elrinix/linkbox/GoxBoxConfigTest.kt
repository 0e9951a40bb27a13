package com.elrinix.linkbox

import android.util.Base64

import com.elrinix.linkbox.core.GoxBoxConfigAssembler
import com.elrinix.linkbox.core.GoxBoxConfigGenerator
import com.elrinix.linkbox.core.GoxBoxVpnSdk
import com.google.gson.JsonParser

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GoxBoxConfigTest {
    private val vmess = "vmess://" + Base64.encodeToString(
        """{"ps":"VM","add":"vm.example.com","port":"443","id":"11111111-2222-3333-4444-555555555555"}""".toByteArray(),
        Base64.NO_WRAP
    )
    private val rawJson = """{"inbounds":[{"type":"tun","tag":"tun-in"}],"outbounds":[""" +
        """{"type":"shadowsocks","tag":"proxy","server":"ss.example.com","server_port":8388},{"type":"direct","tag":"direct"}]}"""

    // node URI -> proxy outbound type, server, and one of its fields with the value it must match
    private val cases = listOf(
        Case("vless://11111111-2222-3333-4444-555555555555@example.com:443?security=reality&sni=www.microsoft.com&fp=chrome&pbk=KEY=&sid=ab12&type=tcp&flow=xtls-rprx-vision#Node1",
            "vless", "example.com", "tls", ".*\"public_key\":\"KEY=\".*"),
        Case(vmess, "vmess", "vm.example.com", "server_port", "443"),
        Case("trojan://pw@trojan.example.com:443#T", "trojan", "trojan.example.com", "password", "pw"),
        Case("hysteria2://auth@hy.example.com:8443/?sni=hy.example.com#H", "hysteria2", "hy.example.com", "auth", "auth"),
        Case("socks5://user:pass@127.0.0.1:1080", "socks", "127.0.0.1", "password", "pass"),
        Case("socks5://user:p%2Bw%3A1%25@127.0.0.1:1080", "socks", "127.0.0.1", "password", "p\\+w:1%"),
        Case("socks5://proxy.example.com:1080:user:pass-de-12345678#fr", "socks", "proxy.example.com", "password", "pass-FR-\\d{8}"),
        Case("socks://10.1.2.3:1081", "socks", "10.1.2.3", "server_port", "1081"),
        Case(rawJson, "shadowsocks", "ss.example.com", "server_port", "8388"),
    )

    data class Case(val uri: String, val type: String, val server: String, val key: String, val value: String)

    @Test
    fun everyNodeSchemeGivesAnHevSocksConfigWithServerRules() {
        for (case in cases) {
            val node = GoxBoxConfigGenerator.parseUriAsProxyNode(case.uri)
            val config = GoxBoxConfigAssembler.assemble(
                GoxBoxConfigGenerator.generateConfigFromVlessUri(case.uri),
                true,
                GoxBoxVpnSdk.TunnelMode.HEV_SOCKS,
                { null },
                listOfNotNull(node),
                node?.let(GoxBoxConfigGenerator::nodeDirectDomains).orEmpty(),
            )
            val root = JsonParser.parseString(config).asJsonObject
            val proxy = root.getAsJsonArray("outbounds").map { it.asJsonObject }.single { it.get("tag").asString == "proxy" }
            assertEquals(case.uri, case.type, proxy.get("type").asString)
            assertEquals(case.uri, case.server, proxy.get("server").asString)
            val field = proxy.get(case.key).let { if (it.isJsonPrimitive) it.asString else it.toString() }
            assertTrue(case.uri + " " + field, field.matches(Regex(case.value)))
            assertEquals(case.uri, "local-dns", proxy.get("domain_resolver").asString)

            val inbound = root.getAsJsonArray("inbounds").single().asJsonObject
            assertEquals("socks:127.0.0.1:10808", "${inbound["type"].asString}:${inbound["listen"].asString}:${inbound["listen_port"].asInt}")
            assertEquals("remote", root.getAsJsonObject("dns")["final"].asString)
            val rules = root.getAsJsonObject("route").getAsJsonArray("rules").map { it.toString() }
            // The node itself is always reached directly: by its IP, or by its domain name.
            val direct = if (case.server[0].isDigit()) """"ip_cidr":["${case.server}/32"]""" else """"domain":["${case.server}"]"""
            assertTrue(case.uri, rules.any { it.contains(direct) && it.contains(""""outbound":"direct"""") })
        }
    }
}
