/*
 * Glue between Android and the libbox bindings.
 */
package com.elrinix.linkbox.core.config

import android.content.Context
import android.content.pm.PackageManager
import android.net.IpPrefix
import android.os.Build

import androidx.annotation.RequiresApi
import androidx.core.content.ContextCompat

import io.nekohasekai.libbox.RoutePrefix
import io.nekohasekai.libbox.StringIterator

import java.net.InetAddress

fun hasPermission(context: Context, permission: String): Boolean =
    ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

/**
 * IpPrefix's public constructor exists only from API 33, hence the annotation.
 */
@RequiresApi(Build.VERSION_CODES.TIRAMISU)
fun RoutePrefix.toIpPrefix(): IpPrefix = IpPrefix(InetAddress.getByName(address()), prefix())

/**
 * Drains the iterator, so a second call on the same iterator yields an empty list.
 */
fun StringIterator.toList(): List<String> = buildList { while (hasNext()) add(next()) }
