// Stand-in for hev.htproxy.TProxyService, the JNI wrapper of the native hev-socks5-tunnel (tun2socks) library.
// Not a tunnel: it checks its YAML config and the TUN descriptor, then keeps a running flag and zero counters.
package hev.htproxy

import java.io.File

object TProxyService {
    @Volatile
    private var running = false

    fun TProxyStartService(configPath: String, fd: Int): Boolean {
        running = fd >= 0 && File(configPath).readText().contains("socks5:")
        return running
    }

    fun TProxyStopService(): Boolean {
        val wasRunning = running
        running = false
        return wasRunning
    }

    fun TProxyIsRunning(): Boolean = running

    /** tx packets, tx bytes, rx packets, rx bytes. */
    fun TProxyGetStats(): LongArray = LongArray(4)
}
