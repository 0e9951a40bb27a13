/*
 * Delegates rule country resolution to the resolver, passing the engine's application.
 */
package com.elrinix.linkbox.core

internal fun GoxBoxRuleCountryResolver.prepareRuleCountryResolved(): String? {
    return GoxBoxRuleCountryResolver.resolve(GoxBoxVpnEngine.application)
}
