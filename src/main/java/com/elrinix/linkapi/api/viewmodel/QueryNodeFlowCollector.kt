/*
 * Collects node query states: a success flattens the grouped node map into a UI list and publishes
 * it, and an error falls back to cached nodes before sending the message on the error channel,
 * where trySend never suspends and the message is dropped if it cannot be accepted.
 */
package com.elrinix.linkapi.api.viewmodel

import com.elrinix.linkapi.api.data.GoxApiNode
import com.elrinix.linkapi.common.cache.DataState

import kotlinx.coroutines.flow.FlowCollector

/**
 * 收集节点数据状态：成功时发布 UI 列表，失败时回退到缓存节点并发送错误事件
 */
class QueryNodeFlowCollector <T> (
    private val viewModel: GoxApiUserViewModel
) : FlowCollector<DataState<Map<String, List<GoxApiNode>>>> {
    override suspend fun emit(value: DataState<Map<String, List<GoxApiNode>>>) {
        when (value) {
            is DataState.Success -> {
                // 在收集器内处理业务逻辑
                // 1. 转换节点列表
                val uiList = viewModel.convertToUiList(value.data)
                // 2. 发射 UI 列表
                viewModel.publishApiNodes(uiList)
            }
            is DataState.Error -> {
                // 在收集器内处理错误逻辑
                viewModel.emitCachedNodes()
                // 3. 发送错误事件
                viewModel._errorEvent.trySend(value.msg)
            }
            // Loading touches no view model state; only success or error results publish anything.
            DataState.Loading -> {
            }
        }
    }
}
