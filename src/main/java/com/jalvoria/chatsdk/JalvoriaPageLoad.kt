/*
 * Builds the address of the local chat page and the inline script that hands start-up context to
 * that page, both from one JalvoriaChatConfig. skeletonUrl turns config fields into query
 * parameters, and explicit values in extraQuery take priority over the defaults. contextScript
 * turns version, capabilities, colour scheme and anonymous id into JSON that is assigned to a
 * window global. explicitScheme chooses the scheme value that contextScript sends.
 */
package com.jalvoria.chatsdk

import android.net.Uri
import org.json.JSONArray
import org.json.JSONObject

internal object JalvoriaPageLoad {

    /**
     * 页面 URL:`c`(channelId)+ extraQuery 原样附加;extraQuery 未带 `sg` 时由 config.routing
     * 补 `sg`(skillGroup 裸值)/ `fb` / `fbg`;extraQuery 未带 `hh` / `hideHeader` 时默认 `hh=1`。
     */
    fun skeletonUrl(cfg: JalvoriaChatConfig): String {
        val b = Uri.parse(JalvoriaBridgeConstants.LOCAL_PAGE_BASE).buildUpon()
            .appendQueryParameter("c", cfg.channelId)
        // extraQuery pairs are appended unchanged and ahead of the routing and hh parameters.
        cfg.extraQuery.forEach { (k, v) -> b.appendQueryParameter(k, v) }
        // extraQuery 显式带 sg 时不再由 config.routing 注入路由参数
        cfg.routing?.takeIf { "sg" !in cfg.extraQuery }?.let { r ->
            b.appendQueryParameter("sg", r.skillGroup)
            if (r.fallback != null) b.appendQueryParameter("fb", r.fallback)
            if (r.fallbackGroup != null) b.appendQueryParameter("fbg", r.fallbackGroup)
        }
        // 默认隐藏页头,extraQuery 显式 hh/hideHeader 覆盖默认
        if ("hh" !in cfg.extraQuery && "hideHeader" !in cfg.extraQuery) {
            b.appendQueryParameter("hh", "1")
        }
        return b.build().toString()
    }

    fun contextScript(cfg: JalvoriaChatConfig?, mirroredAnonymousId: String?, hostIsDark: Boolean, identityReset: Boolean = false): String {
        val ctx = JSONObject()
            .put("v", JalvoriaBridgeConstants.CONTEXT_VERSION)
            .put("shellVersion", JalvoriaBridgeConstants.SHELL_VERSION)
            .put("capabilities", JSONArray(JalvoriaBridgeConstants.CAPABILITIES))
        explicitScheme(cfg, hostIsDark)?.let { ctx.put("colorScheme", it) }   // auto 时不下发字段
        // A mirrored id takes priority, and deviceId is used only when mirroredAnonymousId is
        // null.
        mirroredAnonymousId?.let { ctx.put("anonymousId", it) }
            ?: cfg?.deviceId?.let { ctx.put("anonymousId", it) }
        if (identityReset) ctx.put("identityReset", true)
        // 转义后可安全内联进 <script>
        val safe = ctx.toString().replace("<", "\\u003c").replace("\u2028", "\\u2028").replace("\u2029", "\\u2029")
        return "window.${JalvoriaBridgeConstants.CONTEXT_KEY}=$safe;"
    }

    @JvmStatic
    fun explicitScheme(cfg: JalvoriaChatConfig?, hostIsDark: Boolean): String? = when (cfg?.colorScheme) {
        "auto" -> null
        "dark" -> "dark"
        "light" -> "light"
        else -> if (hostIsDark) "dark" else "light"
    }
}
