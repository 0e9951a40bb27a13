/*
 * Pairs a scene name with an enabled flag and ad identifiers; adIdY is optional.
 */
package com.elrinix.linkapi.api.data

data class Scene(
    var scene: String,
    var enable: Boolean,
    var adId: String,
    var adIdY: String = ""
)
