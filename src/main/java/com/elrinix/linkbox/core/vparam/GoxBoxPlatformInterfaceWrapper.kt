package com.elrinix.linkbox.core.vparam

import io.nekohasekai.libbox.PlatformInterface

/**
 * The engine platform interface as the VPN service implements it.
 */
interface GoxBoxPlatformInterfaceWrapper : PlatformInterface
