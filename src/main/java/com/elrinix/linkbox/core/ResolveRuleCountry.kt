package com.elrinix.linkbox.core

/**
 * Resolution uses the engine's application context, not an Activity.
 */
internal fun GoxBoxVpnSdk.resolveRuleCountry(): String {
    return GoxBoxRuleCountryResolver.resolve(GoxBoxVpnEngine.getApplication())
}
