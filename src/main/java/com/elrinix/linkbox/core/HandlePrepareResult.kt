package com.elrinix.linkbox.core

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Resolves the AUTO rule country if it is not prepared yet, then starts the engine on the main thread
internal suspend fun GoxBoxVpnSdk.handlePrepareGranted() {
    if (
        bServerRules &&
        requestedRuleCountry == "AUTO" &&
        !ruleCountryPrepared
    ) {
        // The result is ignored, so the engine starts even if preparation returns false.
        prepareRuleCountryForConnect()
    }
    withContext(Dispatchers.Main) { GoxBoxVpnEngine.instance.startVpnServiceEngine() }
}
