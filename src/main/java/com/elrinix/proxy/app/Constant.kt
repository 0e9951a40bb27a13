/*
 * Holds intent extra keys and small shared helpers: building language-specific URLs for local
 * legal pages, mapping the mutable CONNECT_TYPE to a page name, opening a share chooser, and
 * opening WebActivity with a URL and title.
 */
package com.elrinix.proxy.app

import android.content.Context
import android.content.Intent

import com.elrinix.linkapi.api.GoxApiLanguage
import com.elrinix.proxy.app.ui.WebActivity

object Constant {

    // ── 其他常量 ──────────────────────────────────────────────────────────────────

    const val INTENT_KEY_NODE = "intent_key_node"
    const val INTENT_WEB_URL = "intent_web_url"
    const val INTENT_WEB_TITLE = "intent_web_title"

    /**
     * Mutable global; provideConnectPageName reads it on each call, so a write elsewhere changes
     * the next result.
     */
    var CONNECT_TYPE: Int = 1

    // ── Web / 分享 工具方法 ───────────────────────────────────────────────────────

    /** 本地隐私政策页面 URL（按语言选择） */
    fun privacyUrl(context: Context): String = legalAssetUrl(context, "privacy")

    /** 本地服务条款页面 URL（按语言选择） */
    fun termsUrl(context: Context): String = legalAssetUrl(context, "terms")

    private fun legalAssetUrl(context: Context, filePrefix: String): String {
        val lang = GoxApiLanguage.resolve(context)
        // For example, prefix "terms" with language "fa" gives "terms_fa.html", and any code other
        // than "ru" or "fa" falls back to "terms.html".
        val file = when (lang) {
            "ru"  -> "${filePrefix}_ru.html"   // 俄语
            "fa"  -> "${filePrefix}_fa.html"   // 波斯语
            else        -> "${filePrefix}.html"               // 英语（默认）
        }
        // This scheme points into the APK's assets folder, so each selected file has to ship
        // there.
        return "file:///android_asset/$file"
    }

    /** 按 CONNECT_TYPE 返回连接页名称
     */
    fun provideConnectPageName(): String {
        // 0 gives "Home"; 1 and every other value give "Services".
        return when (CONNECT_TYPE) {
            0 -> "Home"
            1 -> "Services"
            else -> "Services"
        }
    }

    fun shareAppLink(context: Context) {
        try {
            val pn: String = context.packageName
            // The store link is joined straight onto share_content with no separator, so any
            // spacing has to come from the string resource.
            val shareText =
                context.resources.getString(R.string.share_content) + "https://play.google.com/store/apps/details?id=" + pn
            val intent = Intent()
            intent.action = Intent.ACTION_SEND
            intent.putExtra(Intent.EXTRA_TEXT, shareText)
            intent.type = "text/plain"
            context.startActivity(
                Intent.createChooser(
                    intent,
                    context.resources.getString(R.string.set_share)
                )
            )
        } catch (e: Throwable) {

        }
    }


    /**
     * No task flags are added, so callers are expected to pass an Activity context.
     */
    fun intentWebViewActivity(context: Context, url: String, title: String) {
        val intent = Intent(context, WebActivity::class.java)
        intent.putExtra(INTENT_WEB_URL, url)
        intent.putExtra(INTENT_WEB_TITLE, title)
        context.startActivity(intent)
    }

}
