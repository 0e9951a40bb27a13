/*
 * Declares the Retrofit endpoints of the link API as suspend functions, each returning its payload
 * wrapped in NetworkResult. Apart from loginByAid, which needs no credential, every call carries a
 * credential either as the Authorization header or as the token query parameter. That choice
 * matters to the request interceptor: after a 403 it rewrites only the credential the request
 * already carries.
 */
package com.elrinix.linkapi.api.request

import com.elrinix.linkapi.api.data.GoxApiNode
import com.elrinix.linkapi.api.request.bean.CreateInviteCodeRequest
import com.elrinix.linkapi.api.request.bean.GoxApiLoginByIdRequest
import com.elrinix.linkapi.api.request.bean.GoxApiUserInfo
import com.elrinix.linkapi.api.request.bean.InviteCodeItem
import com.elrinix.linkapi.api.request.bean.InviteSummaryResult
import com.elrinix.linkapi.api.request.bean.ReportNodeReq
import com.elrinix.linkapi.api.request.bean.UseInviteCodeRequest
import com.elrinix.linkapi.api.request.bean.UseInviteCodeResult
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Query

interface GoxApiNetworkService {

    /**
     * 静默登录换取 Token
     */
    @POST("api/v3/passport/auth/loginByAid")
    suspend fun loginByAid(@Body request: GoxApiLoginByIdRequest): NetworkResult<GoxApiUserInfo>

    /**
     * 批量上报节点数据
     */
    @POST("api/v3/user/performance/batchReport")
    suspend fun batchReport(
        @Header("Authorization") token: String,
        @Body request: ReportNodeReq
    ): NetworkResult<String>

    /**
     * The token travels as a query parameter here, not a header, so a 403 retry replaces the token
     * query value; the result maps each string key to its list of nodes.
     */
    @GET("api/v3/client/sub/json")
    suspend fun getCountryRoutes(
        @Query("token") token: String,
        @Query("app_id") appId: String
    ): NetworkResult<Map<String, List<GoxApiNode>>>

    /**
     * The default body lets callers omit the request and send CreateInviteCodeRequest() as is; the
     * server answers with a list of created codes.
     */
    @POST("api/v3/user/invite-codes/create")
    suspend fun createInviteCode(
        @Header("Authorization") token: String,
        @Body request: CreateInviteCodeRequest = CreateInviteCodeRequest()
    ): NetworkResult<List<InviteCodeItem>>

    /**
     * A bodiless GET, so the interceptor records its query parameters, of which there are none
     * here.
     */
    @GET("api/v3/user/invite/summary")
    suspend fun getInviteSummary(
        @Header("Authorization") token: String
    ): NetworkResult<InviteSummaryResult>

    /**
     * Like createInviteCode, this sends a JSON body, which the interceptor records whole under the
     * "raw" key.
     */
    @POST("api/v3/user/invite-codes/use")
    suspend fun useInviteCode(
        @Header("Authorization") token: String,
        @Body request: UseInviteCodeRequest
    ): NetworkResult<UseInviteCodeResult>
}
