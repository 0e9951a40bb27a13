/*
 * Defines a two-constant enum, NODES1 and NODES2, with no behavior.
 */
package com.elrinix.proxy.app.ui.adapter

enum class LocationNodeTab {
    NODES1,
    NODES2
}
