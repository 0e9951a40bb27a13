/*
 * Enumerates four scene kinds, each carrying the string that identifies it.
 */
package com.elrinix.linkapi.api.data

enum class SceneType(val typeString: String) {
    OPEN("goxopen"),
    NATIVE("goxbanner"),
    INTERS("elrinix"),
    REWARD("goxreward")
}
