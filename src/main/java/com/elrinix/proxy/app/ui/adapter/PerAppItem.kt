/*
 * Holds one app row's package name, display label and optional icon.
 */
package com.elrinix.proxy.app.ui.adapter

import android.graphics.drawable.Drawable

data class PerAppItem(
    val packageName: String,
    val label: String,
    val icon: Drawable?
)
