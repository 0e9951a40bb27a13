/*
 * Runs the VPN side of the proxy as an Android VpnService. Lifecycle callbacks are forwarded to a
 * GoxBoxBaseService, and the class implements the platform callbacks that the proxy library calls
 * into. The library calls openTun with TunOptions to build and establish the tunnel interface; the
 * descriptor is handed to the base service and returned as a raw fd. establishHevTun instead
 * builds a fixed tunnel from HevTunnelConfig constants. Both paths check VPN consent first and
 * share applyApplicationPolicy, which turns stored per-app settings and configured package lists
 * into the builder's allowed or disallowed applications.
 */
package com.elrinix.linkbox.core.services

import android.content.Intent
import android.content.pm.PackageManager
import android.net.ProxyInfo
import android.net.VpnService
import android.os.Build
import android.os.IBinder
import android.os.ParcelFileDescriptor

import com.elrinix.linkbox.R
import com.elrinix.linkbox.core.GoxBoxVpnEngine
import com.elrinix.linkbox.core.GoxBoxVpnSdk
import com.elrinix.linkbox.core.config.toIpPrefix
import com.elrinix.linkbox.core.config.toList
import com.elrinix.linkbox.core.database.GoxBoxSettings
import com.elrinix.linkbox.core.vparam.GoxBoxPlatformInterfaceWrapper

import io.nekohasekai.libbox.Notification
import io.nekohasekai.libbox.TunOptions

import java.util.concurrent.atomic.AtomicInteger

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

class GoxBoxService : VpnService(), GoxBoxPlatformInterfaceWrapper {

    companion object {
        /**
         * Written in lifecycle callbacks and read from other threads, so Volatile makes each new
         * assignment visible without locking.
         */
        @Volatile
        var current: GoxBoxService? = null
            private set
    }

    /**
     * Receives this object both as the Android service and as the platform interface; the
     * lifecycle, logging and notification methods below forward to it.
     */
    private val service = GoxBoxBaseService(this, this)
    private val protectLogCount = AtomicInteger()
    /**
     * Reset on every openTun call: true only when the options ask for an HTTP proxy on Android 10
     * or later, and systemProxyEnabled also requires the stored setting.
     */
    var systemProxyAvailable = false
    var systemProxyEnabled = false

    override fun onCreate() {
        super.onCreate()
        current = this
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        return service.onStartCommand(intent)
    }

    override fun onBind(intent: Intent): IBinder? {
        // The platform returns its own binder for VPN system bindings, so only other binds fall
        // through to the base service.
        return super.onBind(intent) ?: service.onBind()
    }

    override fun onDestroy() {
        // Clears the reference only while it still points here, so a newer instance created before
        // this one is destroyed keeps its registration.
        if (current === this) current = null
        service.onDestroy()
        super.onDestroy()
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        service.onTaskRemoved()
        super.onTaskRemoved(rootIntent)
    }

    override fun onRevoke() {
        // Blocks the calling thread until the base service has handled the revocation on the main
        // dispatcher.
        runBlocking {
            withContext(Dispatchers.Main) {
                service.onRevoke()
            }
        }
    }

    override fun autoDetectInterfaceControl(fd: Int) {
        // Exempts the library's socket from the tunnel, so its traffic leaves through the
        // underlying network instead of looping back into the VPN.
        protect(fd)
        protectLogCount.incrementAndGet()
    }

    fun toResString(resId: Int): String = resources.getString(resId)

    internal fun establishHevTun(): ParcelFileDescriptor {
        // prepare returns a consent Intent when the user has not granted VPN permission, so a
        // non-null result aborts before anything is built.
        if (VpnService.prepare(this@GoxBoxService) != null) {
            error(toResString(R.string.error_miss_vpn_permission))
        }
        // Fixed tunnel: one /30 address from HevTunnelConfig, a default route that captures all
        // IPv4 traffic, and two public DNS resolvers.
        val builder = Builder()
            .setSession(GoxBoxVpnEngine.provideApplicationName())
            .setMtu(HevTunnelConfig.MTU)
            .addAddress(HevTunnelConfig.ADDRESS, 30)
            .addRoute("0.0.0.0", 0)
            .addDnsServer("8.8.8.8")
            .addDnsServer("1.1.1.1")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) builder.setMetered(false)
        // No configured includes or excludes are passed, so the app split here comes only from
        // stored per-app settings and the SDK bypass list.
        applyApplicationPolicy(builder, emptyList(), emptyList(), "hev")
        // establish returns null when the app is not prepared or its consent was revoked in the
        // meantime, and that is raised as an error.
        return builder.establish() ?: error(toResString(R.string.error_application_not_prepared))
    }

    override fun openTun(options: TunOptions): Int {
        if (VpnService.prepare(this@GoxBoxService) != null) {
            error(toResString(R.string.error_miss_vpn_permission))
        }

        val appName = GoxBoxVpnEngine.provideApplicationName()
        val builder = Builder()
            .setSession(appName)
            .setMtu(options.mtu)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            builder.setMetered(false)
        }

        // Each IPv4 and IPv6 prefix from the options becomes an interface address.
        val inet4AddressIterator = options.inet4Address
        while (inet4AddressIterator.hasNext()) {
            val prefix = inet4AddressIterator.next()
            builder.addAddress(prefix.address(), prefix.prefix())
        }
        val inet6AddressIterator = options.inet6Address
        while (inet6AddressIterator.hasNext()) {
            val prefix = inet6AddressIterator.next()
            builder.addAddress(prefix.address(), prefix.prefix())
        }

        if (options.autoRoute) {
            builder.addDnsServer(options.dnsServerAddress.value)

            // On Android 13 and later, routes are added as IpPrefix objects and exclusions are
            // supported. Explicit routes take precedence, and a default route is added only when a
            // family has no routes but does have an address; for example, no IPv6 routes plus one
            // IPv6 address adds ::/0.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                val inet4RouteIterator = options.inet4RouteAddress
                if (inet4RouteIterator.hasNext()) {
                    while (inet4RouteIterator.hasNext()) {
                        builder.addRoute(inet4RouteIterator.next().toIpPrefix())
                    }
                } else if (options.inet4Address.hasNext()) {
                    builder.addRoute("0.0.0.0", 0)
                }

                val inet6RouteIterator = options.inet6RouteAddress
                if (inet6RouteIterator.hasNext()) {
                    while (inet6RouteIterator.hasNext()) {
                        builder.addRoute(inet6RouteIterator.next().toIpPrefix())
                    }
                } else if (options.inet6Address.hasNext()) {
                    builder.addRoute("::", 0)
                }

                val inet4RouteExcludeIterator = options.inet4RouteExcludeAddress
                while (inet4RouteExcludeIterator.hasNext()) {
                    builder.excludeRoute(inet4RouteExcludeIterator.next().toIpPrefix())
                }

                val inet6RouteExcludeIterator = options.inet6RouteExcludeAddress
                while (inet6RouteExcludeIterator.hasNext()) {
                    builder.excludeRoute(inet6RouteExcludeIterator.next().toIpPrefix())
                }
            } else {
                // Before Android 13 there is no excludeRoute, so only the route ranges are added,
                // and no default route is inferred when they are empty.
                val inet4RouteIterator = options.inet4RouteRange
                if (inet4RouteIterator.hasNext()) {
                    while (inet4RouteIterator.hasNext()) {
                        val prefix = inet4RouteIterator.next()
                        builder.addRoute(prefix.address(), prefix.prefix())
                    }
                }
                val inet6RouteIterator = options.inet6RouteRange
                if (inet6RouteIterator.hasNext()) {
                    while (inet6RouteIterator.hasNext()) {
                        val prefix = inet6RouteIterator.next()
                        builder.addRoute(prefix.address(), prefix.prefix())
                    }
                }
            }
        }

        val includePackage = ArrayList<String>()
        val excludePackage = ArrayList<String>()
        // Package filters from the options apply only with auto-route and while stored per-app
        // proxy is off; otherwise applyApplicationPolicy reads the stored list instead.
        if (options.autoRoute && !GoxBoxSettings.perAppProxyEnabled) {
            options.includePackage.let { while (it.hasNext()) includePackage.add(it.next()) }
            options.excludePackage.let { while (it.hasNext()) excludePackage.add(it.next()) }
        }

        applyApplicationPolicy(builder, includePackage, excludePackage, "sing-box")

        // Every branch writes both flags, so values from a previous tunnel never carry over;
        // setHttpProxy needs Android 10 or later.
        if (options.isHTTPProxyEnabled) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                systemProxyAvailable = true
                systemProxyEnabled = GoxBoxSettings.systemProxyEnabled
                if (systemProxyEnabled) {
                    builder.setHttpProxy(
                        ProxyInfo.buildDirectProxy(
                            options.httpProxyServer,
                            options.httpProxyServerPort,
                            options.httpProxyBypassDomain.toList()
                        )
                    )
                }
            } else {
                systemProxyAvailable = false
                systemProxyEnabled = false
            }
        } else {
            systemProxyAvailable = false
            systemProxyEnabled = false
        }

        val vpnInterface = builder.establish()
        // error throws, so vpnInterface is smart-cast to non-null below.
        if (vpnInterface == null) {
            error(toResString(R.string.error_application_not_prepared))
        }
        // The base service keeps the descriptor object, while the library receives only the
        // integer fd.
        service.fileDescriptor = vpnInterface
        return vpnInterface.fd
    }

    override fun writeLog(message: String) {
        service.writeLog(message)
    }

    override fun sendNotification(notification: Notification) {
        service.sendNotification(notification)
    }

    /**
     * Trims each name and drops blanks and duplicates; for example, [" a ", "", "a"] gives {"a"}.
     */
    private fun cleanPackageNames(packageNames: Collection<String>): Set<String> {
        return packageNames
            .mapNotNull { packageName -> packageName.trim().takeIf { it.isNotEmpty() } }
            .toSet()
    }

    private fun applyApplicationPolicy(
        builder: Builder,
        configuredIncludes: List<String>,
        configuredExcludes: List<String>,
        mode: String,
    ): Boolean {
        // Combines SDK bypass names with configured excludes, cleans both, and removes this app's
        // own package from the resulting bypass set.
        val directPackages = cleanPackageNames(
            cleanPackageNames(GoxBoxVpnSdk.bypassPackageNames)
                .plus(configuredExcludes)
                .minus(packageName)
        )
        val policyEnabled = GoxBoxSettings.perAppProxyEnabled
        // Per-app proxy mode 2 routes only the listed applications through the VPN
        val useIncludeMode = if (policyEnabled) {
            GoxBoxSettings.perAppProxyMode == 2
        } else {
            configuredIncludes.isNotEmpty()
        }
        // With stored settings on, include mode also adds this app's own package; for example, the
        // list ["com.x"] in mode 2 gives {"com.x", own package}.
        val includedPackages = if (policyEnabled) {
            cleanPackageNames(GoxBoxSettings.perAppProxyList)
                .let { selected -> if (useIncludeMode) selected + packageName else selected }
        } else {
            cleanPackageNames(configuredIncludes)
        }

        // The builder rejects mixing allowed and disallowed applications, so include mode returns
        // before any disallowed entry is added.
        if (useIncludeMode) {
            // Bypass entries override includes: if com.x from the example above is also a bypass
            // name, only the own package stays allowed.
            val allowedPackages = includedPackages.minus(directPackages)
            var installedCount = 0
            allowedPackages.forEach { name ->
                try {
                    // Packages that are not installed throw NameNotFoundException and are skipped
                    // without being counted.
                    builder.addAllowedApplication(name)
                    installedCount++
                } catch (exception: PackageManager.NameNotFoundException) {
                }
            }
            // With no allowed application the builder would route every app, the opposite of an
            // allow list, so this case fails instead.
            if (installedCount == 0) {
                error("No installed applications remain in VPN allow list")
            }
            // True when this app's own package ends up outside the tunnel.
            return !allowedPackages.contains(packageName)
        }

        // In exclude mode the stored per-app list names apps to keep out of the tunnel, merged
        // with the bypass set; this app's package is removed so it is never disallowed.
        val disallowedPackages = directPackages
            .plus(if (policyEnabled) cleanPackageNames(GoxBoxSettings.perAppProxyList) else emptySet())
            .minus(packageName)
        disallowedPackages.forEach { name ->
            try {
                builder.addDisallowedApplication(name)
            } catch (exception: PackageManager.NameNotFoundException) {
            }
        }
        return disallowedPackages.contains(packageName)
    }
}
