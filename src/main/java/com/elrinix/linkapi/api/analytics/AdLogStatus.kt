/*
 * Outcome states for an ad log, each with a fixed integer code.
 */
package com.elrinix.linkapi.api.analytics

enum class AdLogStatus(val code: Int) {

    SUC(1),

    FAIL(2),

    NO_CANCEL(3),

    READY(4);

}
