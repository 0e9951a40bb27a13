/*
 * Lets an implementer supply the parameters of one connection-phase event.
 */
package com.calrifen.sslog.model.vpn

interface VpnConnectionPhaseLogBinding {
    // 记录连接启动链路中的关键技术阶段，描述当前阶段成功、失败还是跳过，并携带该阶段相关的耗时、结果和诊断上下文。
    fun vpnConnectionPhase(): VpnConnectionPhaseParams
}
