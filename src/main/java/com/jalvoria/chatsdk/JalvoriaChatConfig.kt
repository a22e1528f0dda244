/*
 * Holds one chat session's settings as mutable fields with built-in defaults, and derives
 * localized fallback UI strings from them. Language is chosen from an explicit "lang" entry in
 * extraQuery before the system locale. writeTo flattens every field into a Bundle under namespaced
 * keys, and readFrom rebuilds a new instance from such a Bundle. The two methods must agree on
 * keys and on default values, or settings will silently reset when the config travels through
 * Fragment arguments.
 */
package com.jalvoria.chatsdk

import android.content.Context
import android.os.Bundle

/**
 * 聊天会话配置。
 */
class JalvoriaChatConfig(
    @JvmField val channelId: String,
) {
    /** loader 脚本地址。 */
    @JvmField var loaderUrl: String = "https://assets.chat-widget.example/sdk/link.js"
    /** 透传给 loader 的额外 query 参数;其中 lang 也用于选择回退文案语言。 */
    @JvmField var extraQuery: MutableMap<String, String> = mutableMapOf()
    /** 技能组路由。 */
    @JvmField var routing: JalvoriaRouting? = null
    /** 颜色方案(默认 host)。 */
    @JvmField var colorScheme: String = "host"
    /** 顶部 header 标题。 */
    @JvmField var title: String? = null
    /** 标题是否跟随坐席(默认 false)。 */
    @JvmField var titleFollowsAgent: Boolean = false
    /** sheet 高度占比(默认 0.82)。 */
    @JvmField var sheetHeightRatio: Float = 0.82f
    /** 是否启用边到边与窗口 inset 适配(默认 true)。 */
    @JvmField var modernInsets: Boolean = true
    /** 顶部栏背景色(Color int,0=默认)。 */
    @JvmField var headerBackgroundColor: Int = 0
    /** 标题+返回键颜色(Color int,0=默认)。 */
    @JvmField var titleColor: Int = 0
    /** 自定义返回图标 resid(0=默认箭头)。 */
    @JvmField var backIconRes: Int = 0
    /** 设备 ID 覆盖。 */
    @JvmField var deviceId: String? = null
    /** 匿名标识作用域。 */
    @JvmField var anonymousIdScope: String? = null
    /** 权限 rationale 文案覆盖。 */
    @JvmField var permissionRationaleText: MutableMap<String, String> = mutableMapOf()
    /** 是否启用错误上报(默认开)。 */
    @JvmField var errorReportingEnabled: Boolean = true
    /** 未读数轮询间隔(秒,默认 60)。 */
    @JvmField var unreadPollIntervalSeconds: Long = 60L

    /** 标题解析:host 覆盖优先;否则按语言选默认。 */
    internal fun resolveTitle(context: Context): String =
        title?.takeIf { it.isNotBlank() }
            ?: if (isChinese(context)) "在线客服" else "Customer service"

    /** 默认返回标签(a11y)。 */
    internal fun resolveBackLabel(context: Context): String =
        if (isChinese(context)) "返回" else "Back"

    /** 默认关闭标签(a11y)。 */
    internal fun resolveCloseLabel(context: Context): String =
        if (isChinese(context)) "关闭" else "Close"

    /** 离线页提示。 */
    internal fun resolveOfflineText(context: Context): String =
        if (isChinese(context)) "网络不可用,请稍后重试" else "Network unavailable. Please try again."

    /** 离线页重试按钮。 */
    internal fun resolveRetryLabel(context: Context): String =
        if (isChinese(context)) "重试" else "Retry"

    /**
     * Returns true only for Chinese. An explicit lang such as "en" yields English even on a
     * Chinese device, while an empty value counts as absent.
     */
    private fun isChinese(context: Context): Boolean {
        // 显式的 extraQuery["lang"] 优先,否则按系统 locale 判断。
        val explicit = extraQuery["lang"]
        // Prefix match ignoring case, so "zh", "ZH-tw" and "zh_CN" all select Chinese.
        if (!explicit.isNullOrEmpty()) return explicit.startsWith("zh", ignoreCase = true)
        // Without an explicit lang, the decision falls back to the language code of the resources'
        // configuration locale.
        val locale = context.resources.configuration.locale
        // Kotlin's nullable equals returns false when the language is null, so a missing locale
        // falls back to English.
        return locale?.language.equals("zh", ignoreCase = true)
    }

    // ---- Fragment args 序列化 ----
    internal fun writeTo(bundle: Bundle) {
        // Nullable strings such as title, deviceId and anonymousIdScope are written even when
        // null, so readFrom restores null rather than a default.
        bundle.putString(K_CHANNEL, channelId)
        bundle.putString(K_LOADER, loaderUrl)
        bundle.putString(K_SCHEME, colorScheme)
        bundle.putString(K_TITLE, title)
        bundle.putBoolean(K_TITLE_FOLLOW, titleFollowsAgent)
        bundle.putInt(K_HEADER_BG, headerBackgroundColor)
        bundle.putInt(K_TITLE_COLOR, titleColor)
        bundle.putInt(K_BACK_ICON, backIconRes)
        bundle.putFloat(K_SHEET_RATIO, sheetHeightRatio)
        bundle.putBoolean(K_MODERN_INSETS, modernInsets)
        bundle.putString(K_DEVICE, deviceId)
        bundle.putString(K_SCOPE, anonymousIdScope)
        bundle.putBoolean(K_ERR, errorReportingEnabled)
        bundle.putLong(K_POLL, unreadPollIntervalSeconds)
        // Each map goes into a nested Bundle with one string entry per key. Keys are copied
        // unchanged, so an extraQuery "lang" entry survives the round trip and still drives
        // isChinese.
        bundle.putBundle(K_QUERY, Bundle().apply { extraQuery.forEach { (k, v) -> putString(k, v) } })
        bundle.putBundle(K_RATIONALE, Bundle().apply { permissionRationaleText.forEach { (k, v) -> putString(k, v) } })
        // Routing is written only when set, and an absent key means readFrom leaves routing null.
        routing?.let {
            bundle.putBundle(K_ROUTING, Bundle().apply {
                putString("skillGroup", it.skillGroup)
                putString("fallback", it.fallback)
                putString("fallbackGroup", it.fallbackGroup)
            })
        }
    }

    /**
     * Keys share the "jalvoria." prefix, and each one must be used identically by writeTo and
     * readFrom.
     */
    companion object {
        private const val K_CHANNEL = "jalvoria.channelId"
        private const val K_LOADER = "jalvoria.loaderUrl"
        private const val K_SCHEME = "jalvoria.colorScheme"
        private const val K_TITLE = "jalvoria.title"
        private const val K_TITLE_FOLLOW = "jalvoria.titleFollowsAgent"
        private const val K_HEADER_BG = "jalvoria.headerBg"
        private const val K_TITLE_COLOR = "jalvoria.titleColor"
        private const val K_BACK_ICON = "jalvoria.backIcon"
        private const val K_SHEET_RATIO = "jalvoria.sheetRatio"
        private const val K_MODERN_INSETS = "jalvoria.modernInsets"
        private const val K_DEVICE = "jalvoria.deviceId"
        private const val K_SCOPE = "jalvoria.anonymousIdScope"
        private const val K_ERR = "jalvoria.errorReporting"
        private const val K_POLL = "jalvoria.unreadPoll"
        private const val K_QUERY = "jalvoria.extraQuery"
        private const val K_RATIONALE = "jalvoria.rationale"
        private const val K_ROUTING = "jalvoria.routing"

        /**
         * Returns null for a null bundle or a missing or empty channelId. The fragment treats that
         * as a load error.
         */
        internal fun readFrom(bundle: Bundle?): JalvoriaChatConfig? {
            if (bundle == null) return null
            val channel = bundle.getString(K_CHANNEL).takeUnless { it.isNullOrEmpty() } ?: return null
            val c = JalvoriaChatConfig(channel)
            // loaderUrl and colorScheme are replaced only when present, so a missing key keeps the
            // field initializer's URL and "host".
            bundle.getString(K_LOADER)?.let { c.loaderUrl = it }
            bundle.getString(K_SCHEME)?.let { c.colorScheme = it }
            c.title = bundle.getString(K_TITLE)
            // The fallback values given to these getters match the field initializers. A bundle
            // lacking a key, such as the sheet ratio, therefore yields 0.82, the same as a fresh
            // config.
            c.titleFollowsAgent = bundle.getBoolean(K_TITLE_FOLLOW, false)
            c.headerBackgroundColor = bundle.getInt(K_HEADER_BG, 0)
            c.titleColor = bundle.getInt(K_TITLE_COLOR, 0)
            c.backIconRes = bundle.getInt(K_BACK_ICON, 0)
            c.sheetHeightRatio = bundle.getFloat(K_SHEET_RATIO, 0.82f)
            c.modernInsets = bundle.getBoolean(K_MODERN_INSETS, true)
            c.deviceId = bundle.getString(K_DEVICE)
            c.anonymousIdScope = bundle.getString(K_SCOPE)
            c.errorReportingEnabled = bundle.getBoolean(K_ERR, true)
            c.unreadPollIntervalSeconds = bundle.getLong(K_POLL, 60L)
            // Bundle.getString returns null for entries that are not strings, so such entries are
            // skipped instead of stored.
            bundle.getBundle(K_QUERY)?.let { bn -> bn.keySet().forEach { k -> bn.getString(k)?.let { c.extraQuery[k] = it } } }
            bundle.getBundle(K_RATIONALE)?.let { bn -> bn.keySet().forEach { k -> bn.getString(k)?.let { c.permissionRationaleText[k] = it } } }
            // Routing is rebuilt only when skillGroup is non-empty. A routing written with an
            // empty skillGroup therefore comes back as null.
            bundle.getBundle(K_ROUTING)?.let { bn ->
                val sg = bn.getString("skillGroup")
                if (!sg.isNullOrEmpty()) {
                    c.routing = JalvoriaRouting(sg, bn.getString("fallback"), bn.getString("fallbackGroup"))
                }
            }
            // Always a new instance, never the object that was written.
            return c
        }
    }
}
