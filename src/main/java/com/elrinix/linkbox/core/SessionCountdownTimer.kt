/*
 * Counts a session down in one-second ticks and publishes elapsed and remaining time. When it
 * ends, it stops the countdown and disconnects with the time-limit reason.
 */
package com.elrinix.linkbox.core

import android.os.CountDownTimer

import com.elrinix.linkbox.common.event.data.GoxBoxVpnDisconnectReason

internal class SessionCountdownTimer(
    durationMs: Long,
    private val totalMs: Long
) : CountDownTimer(durationMs, 1_000L) {

    /**
     * Elapsed time is clamped at zero, so totalMs 60000 with 61000 left gives 0.
     */
    override fun onTick(millisUntilFinished: Long) {
        GoxBoxVpnSdk.updateRuntimeSessionState(
            elapsedMs = (totalMs - millisUntilFinished).coerceAtLeast(0L),
            remainingMs = millisUntilFinished
        )
    }

    override fun onFinish() {
        GoxBoxVpnSdk.updateRuntimeSessionState(elapsedMs = totalMs, remainingMs = 0L)
        GoxBoxVpnSdk.stopSessionCountdown()
        GoxBoxVpnSdk.disconnectService(GoxBoxVpnDisconnectReason.TIME_LIMIT_REACHED)
    }
}
