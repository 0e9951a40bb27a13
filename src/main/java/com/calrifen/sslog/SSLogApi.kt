/*
 * The three managers are built together when the object is first touched, and bindUserId only
 * stores the id in the SSLogAnalytics singleton.
 */
package com.calrifen.sslog

import com.calrifen.sslog.model.ad.SSAdLogManager
import com.calrifen.sslog.model.common.SSBasicLogManager
import com.calrifen.sslog.model.vpn.SSVpnLogManager

/**
 * Entry point of the log part: one process-wide manager per event family.
 */
object SSLogApi {
    val basic: SSBasicLogManager = SSBasicLogManager()
    val ad: SSAdLogManager = SSAdLogManager()
    val vpn: SSVpnLogManager = SSVpnLogManager()

    /**
     * The id is sent as my_user_id on every event that follows.
     */
    fun bindUserId(id: String) {
        SSLogAnalytics.instance.bindUserId(id)
    }
}
