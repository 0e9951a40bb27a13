// Stand-in for the sing-box libbox engine (io.nekohasekai.libbox, a native gomobile AAR that cannot be had here).
// Not a VPN: it parses the config JSON, and a started BoxService listens on the config's SOCKS/mixed inbound on
// 127.0.0.1 (accepting and closing connections). Only the members the project calls.
package io.nekohasekai.libbox

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.util.Locale
import kotlin.concurrent.thread

object Libbox {
    @Volatile
    var locale: String = ""
        private set

    fun setLocale(locale: String) {
        this.locale = locale
    }

    fun setup(options: SetupOptions) {
        listOf(options.basePath, options.workingPath, options.tempPath).forEach { File(it).mkdirs() }
    }

    fun redirectStderr(path: String) {
        File(path).apply { parentFile?.mkdirs() }.appendText("")
    }

    /**
     * This stub leaves the body empty, while libbox's setMemoryLimit applies a memory limit to the
     * Go runtime when enabled.
     */
    fun setMemoryLimit(enabled: Boolean) {}

    /** Throws on text that is not a JSON object with inbounds and outbounds arrays. */
    fun newService(config: String, platformInterface: PlatformInterface): BoxService {
        val root = JsonParser.parseString(config).asJsonObject
        requireNotNull(root.getAsJsonArray("inbounds")) { "missing inbounds" }
        requireNotNull(root.getAsJsonArray("outbounds")) { "missing outbounds" }
        return BoxService(root, platformInterface)
    }

    fun formatBytes(length: Long): String {
        if (length < 1024) return "$length B"
        var value = length.toDouble()
        var unit = 0
        val units = listOf("KB", "MB", "GB", "TB")
        do {
            value /= 1024
            unit++
        } while (value >= 1024 && unit < units.size)
        return String.format(Locale.US, "%.2f %s", value, units[unit - 1])
    }
}

class SetupOptions {
    var basePath: String = ""
    var workingPath: String = ""
    var tempPath: String = ""
}

class BoxService internal constructor(val config: JsonObject, val platformInterface: PlatformInterface) {
    private val sockets = mutableListOf<ServerSocket>()

    fun start() {
        config.getAsJsonArray("inbounds").map { it.asJsonObject }
            .filter { it.get("type")?.asString in listOf("socks", "mixed") }
            .forEach { inbound ->
                val server = ServerSocket()
                server.reuseAddress = true
                server.bind(InetSocketAddress(InetAddress.getByName(inbound.get("listen")?.asString ?: "127.0.0.1"), inbound.get("listen_port").asInt))
                synchronized(sockets) { sockets += server }
                thread(isDaemon = true, name = "libbox-stand-in") {
                    runCatching { while (true) server.accept().close() }
                }
            }
        started = this
    }

    fun close() {
        synchronized(sockets) { sockets.forEach { runCatching { it.close() } }; sockets.clear() }
        if (started === this) started = null
    }

    fun needWIFIState(): Boolean = false
    /**
     * In this stub, pause and wake do nothing, whereas libbox's BoxService pauses and wakes the
     * running box.
     */
    fun pause() {}
    fun wake() {}

    companion object {
        /** The service started last and not yet closed. */
        @Volatile
        var started: BoxService? = null
            private set
    }
}

interface CommandServerHandler {
    fun serviceReload()
    fun postServiceClose()
    fun getSystemProxyStatus(): SystemProxyStatus
    fun setSystemProxyEnabled(isEnabled: Boolean)
}

class CommandServer(private val handler: CommandServerHandler, private val maxLines: Int) {
    val log = ArrayDeque<String>()
    var service: BoxService? = null
        private set
    var running = false
        private set

    /**
     * In this stub, start only sets a flag, while libbox's CommandServer opens a local listener
     * that command clients connect to.
     */
    fun start() { running = true }
    fun close() { running = false }
    fun setService(service: BoxService?) { this.service = service }
    fun resetLog() = synchronized(log) { log.clear() }

    fun writeMessage(message: String) = synchronized(log) {
        log.addLast(message)
        while (log.size > maxLines) log.removeFirst()
    }
}

class SystemProxyStatus {
    var available: Boolean = false
    var enabled: Boolean = false
}

interface PlatformInterface {
    fun autoDetectInterfaceControl(fd: Int)
    fun openTun(options: TunOptions): Int
    fun writeLog(message: String)
    fun sendNotification(notification: Notification)
}

class Notification(
    val identifier: String,
    val typeName: String,
    val typeID: Int,
    val title: String,
    val subtitle: String?,
    val body: String,
    val openURL: String?,
)

/** Traffic rates in bytes per second. */
class StatusMessage {
    var uplink: Long = 0L
    var downlink: Long = 0L
}

interface RoutePrefix {
    fun address(): String
    fun prefix(): Int
}

interface RoutePrefixIterator {
    fun hasNext(): Boolean
    fun next(): RoutePrefix
}

interface StringIterator {
    fun hasNext(): Boolean
    fun next(): String
}

interface StringBox {
    val value: String
}

interface TunOptions {
    val mtu: Int
    val inet4Address: RoutePrefixIterator
    val inet6Address: RoutePrefixIterator
    val inet4RouteAddress: RoutePrefixIterator
    val inet6RouteAddress: RoutePrefixIterator
    val inet4RouteExcludeAddress: RoutePrefixIterator
    val inet6RouteExcludeAddress: RoutePrefixIterator
    val inet4RouteRange: RoutePrefixIterator
    val inet6RouteRange: RoutePrefixIterator
    val autoRoute: Boolean
    val dnsServerAddress: StringBox
    val includePackage: StringIterator
    val excludePackage: StringIterator
    val httpProxyBypassDomain: StringIterator
    val isHTTPProxyEnabled: Boolean
    val httpProxyServer: String
    val httpProxyServerPort: Int
}
