/*
 * Pushes an already converted node list into the view model's node stream, one emission per run.
 */
package com.elrinix.linkapi.api.viewmodel

import com.elrinix.linkapi.api.data.GoxApiNode

class NodeMapListenerTask(
    private val viewModel: GoxApiUserViewModel,
    private val uiList: List<GoxApiNode>
) {
    suspend fun run() {
        viewModel._nodes.emit(uiList)
    }
}
