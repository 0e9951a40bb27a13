/*
 * Ad formats for an ad log, each with a fixed integer code.
 */
package com.elrinix.linkapi.api.analytics

enum class AdLogType(val code: Int) {

    INTERS(1),

    NATIVE(2),

    OPEN(3),

    REWARD(4);

}
