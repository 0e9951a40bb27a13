package com.elrinix.linkapi.api.request

/**
 * 接口响应码枚举
 * 统一服务端返回码、消息提示与语义定义
 */
enum class ResponseCode(val code: Int, val messageEn: String) {
    /**
     * 请求成功，业务正常处理完成
     */
    SUCCESS(0, "Success"),

    /**
     * Token 无效或已过期
     */
    TOKEN_ERROR(403, "token is error"),

    /**
     * 请求参数不合法
     */
    INVALID_PARAMETER(422, "Invalid parameters"),

    /**
     * 未知错误
     * 未匹配到已知 code 时的兜底值
     */
    UNKNOWN(-1, "Unknown error");

    companion object {

        /**
         * 根据服务端 code 转换为枚举
         *
         * @param code 接口返回 code
         * @return 对应枚举；未匹配则返回 UNKNOWN
         */
        fun fromCode(code: Int): ResponseCode {
            // A code not in the table maps to UNKNOWN, never to null. The first entry whose code
            // matches wins.
            return values().firstOrNull { it.code == code } ?: UNKNOWN
        }
    }
}
