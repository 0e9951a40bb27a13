/*
 * A suspend function, so an implementation may wait on network or disk without blocking the
 * caller's thread.
 */
package com.calrifen.sslog

/**
 * Receives every emitted event with its parameters as JSON, e.g. to upload it to a backend.
 */
interface SSLogReporter {
    suspend fun report(eventName: String, payloadJson: String)
}
