// Stand-in for the app's backend API server and for the IP-info service (ipinfo.io), one small HTTP
// server on 127.0.0.1 (JDK com.sun.net.httpserver). Backend: every answer is the {code, msg, data}
// envelope; POST api/v3/passport/auth/loginByAid issues a token for an aid, GET api/v3/client/sub/json
// returns the node groups of its data file for a valid token (HTTP 403 otherwise), POST
// api/v3/user/performance/batchReport keeps each report body it receives (valid Authorization only).
// It also answers the Firebase callable getClientSubscriptionJson (see com.google.firebase.functions).
// IP info: GET /json and /<ip>/json answer from its own data file.
// Data files: system properties gox.nodes and gox.ipinfo, else stubs/data/backend-nodes.json and
// stubs/data/ipinfo.json. The app reaches it through defaultUrl (goxlocal) and gox.redirect.
package com.elrinix.stubs

import com.google.firebase.functions.FirebaseFunctions
import com.google.firebase.functions.FirebaseFunctionsException
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class GoxBackendServer(private var port: Int = 0) {
    private var server: HttpServer? = null

    /** Issued token to the aid it was issued for. */
    val tokens = ConcurrentHashMap<String, String>()

    /** Body of each accepted batchReport, in order. */
    val batchReports = CopyOnWriteArrayList<JsonObject>()

    val url: String
        get() = "http://127.0.0.1:$port"

    /** Binds (again, on the same port once bound) and registers the callable; tokens and reports stay. */
    fun start(): GoxBackendServer {
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        http.createContext("/api/v3/") { exchange -> exchange.use { handleApi(it) } }
        http.createContext("/") { exchange -> exchange.use { handleIpInfo(it) } }
        http.start()
        server = http
        port = http.address.port
        FirebaseFunctions.handlers["getClientSubscriptionJson"] = { data ->
            val token = (data as? Map<*, *>)?.get("token") as? String
            if (token == null || !tokens.containsKey(token)) {
                throw FirebaseFunctionsException("token is error", FirebaseFunctionsException.Code.UNAUTHENTICATED)
            }
            nodesJson().toString()
        }
        return this
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun nodesJson(): JsonElement =
        JsonParser.parseString(File(System.getProperty("gox.nodes") ?: "stubs/data/backend-nodes.json").readText())

    private fun handleApi(exchange: HttpExchange) {
        val path = exchange.requestURI.path.removePrefix("/")
        val post = exchange.requestMethod == "POST"
        when {
            path == "api/v3/passport/auth/loginByAid" && post -> {
                val aid = body(exchange)?.get("aid")?.takeIf { it.isJsonPrimitive }?.asString.orEmpty()
                if (aid.isBlank()) return reply(exchange, 200, 422, "aid is required", JsonNull.INSTANCE)
                val token = UUID.randomUUID().toString().replace("-", "")
                tokens[token] = aid
                reply(exchange, 200, 0, "success", JsonObject().apply {
                    addProperty("token", token)
                    addProperty("auth_data", "Bearer $token")
                    addProperty("is_admin", false)
                })
            }
            path == "api/v3/client/sub/json" && exchange.requestMethod == "GET" -> {
                val token = exchange.requestURI.rawQuery.orEmpty().split("&")
                    .firstOrNull { it.startsWith("token=") }?.substringAfter("=")
                if (token == null || !tokens.containsKey(token)) return reply(exchange, 403, 403, "token is error", JsonNull.INSTANCE)
                reply(exchange, 200, 0, "success", nodesJson())
            }
            path == "api/v3/user/performance/batchReport" && post -> {
                val token = exchange.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer ")
                if (!tokens.containsKey(token)) return reply(exchange, 403, 403, "token is error", JsonNull.INSTANCE)
                val report = body(exchange) ?: return reply(exchange, 200, 422, "body is required", JsonNull.INSTANCE)
                batchReports.add(report)
                reply(exchange, 200, 0, "success", JsonPrimitive("ok"))
            }
            else -> reply(exchange, 404, 404, "not found", JsonNull.INSTANCE)
        }
    }

    /**
     * Only the IP held in the data file is known here: any other address gets the wrong-ip 404,
     * whereas ipinfo.io answers for any valid address, and /json always gives the file's data
     * rather than the caller's own address.
     */
    private fun handleIpInfo(exchange: HttpExchange) {
        val info = JsonParser.parseString(File(System.getProperty("gox.ipinfo") ?: "stubs/data/ipinfo.json").readText()).asJsonObject
        val parts = exchange.requestURI.path.split("/").filter { it.isNotEmpty() }
        val found = exchange.requestMethod == "GET" &&
            (parts == listOf("json") || (parts.size == 2 && parts[1] == "json" && parts[0] == info.get("ip")?.asString))
        if (found) send(exchange, 200, info.toString()) else send(exchange, 404, """{"error":{"title":"Wrong ip","message":"Please provide a valid IP address"}}""")
    }

    private fun body(exchange: HttpExchange): JsonObject? = runCatching {
        JsonParser.parseString(exchange.requestBody.bufferedReader().readText()).asJsonObject
    }.getOrNull()

    private fun reply(exchange: HttpExchange, status: Int, code: Int, msg: String, data: JsonElement) {
        send(exchange, status, JsonObject().apply {
            addProperty("code", code)
            addProperty("msg", msg)
            add("data", data)
        }.toString())
    }

    private fun send(exchange: HttpExchange, status: Int, json: String) {
        val bytes = json.toByteArray()
        exchange.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }
}
