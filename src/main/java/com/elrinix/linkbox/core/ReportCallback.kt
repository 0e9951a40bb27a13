/*
 * Keeps each connectivity report as the last one, then tries to emit it to the diagnostics stream.
 */
package com.elrinix.linkbox.core

internal class ReportCallback : GoxBoxVpnEngine.VpnConnectivityReportCallback {
    override fun onVpnConnectivityReport(report: GoxBoxDiagnostics.Report) {
        GoxBoxVpnSdk.lastDiagnosticReportValue = report
        GoxBoxVpnSdk._diagnostics.tryEmit(report)
    }
}
