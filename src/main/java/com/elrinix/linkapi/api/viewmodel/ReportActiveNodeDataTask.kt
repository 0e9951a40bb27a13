/*
 * Forwards the chosen nodes, an optional success value and an optional error message to the
 * repository's node selection report.
 */
package com.elrinix.linkapi.api.viewmodel

import com.elrinix.linkapi.api.data.GoxApiNode

class ReportActiveNodeDataTask(private val viewModel: GoxApiUserViewModel,private val nodes: List<GoxApiNode>,private val suc: Int?,private val errorMsg:String?) {
        suspend fun run() {
            viewModel.repository.reportNodeSelectionData(nodes,suc,errorMsg)
        }
}
