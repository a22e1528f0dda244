/*
 * Helpers that find the Activity behind a wrapped Context and read a string list from a JSON
 * payload.
 */
package com.jalvoria.chatsdk

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import org.json.JSONObject

/**
 * 顺着 ContextWrapper 链向上找宿主 Activity。
 *
 * 找不到时返回 null,调用方负责报错。
 */
fun Context.findActivity(): Activity? {
    var ctx: Context? = this
    while (ctx != null) {
        if (ctx is Activity) return ctx
        // A context that is not a ContextWrapper ends the walk, and the function returns null.
        ctx = (ctx as? ContextWrapper)?.baseContext
    }
    return null
}

/**
 * 找不到 Activity 时上报 no-activity 错误并返回 null。
 */
fun Context.findActivityOrReport(what: String, channelId: String? = null): Activity? =
    findActivity() ?: run {
        JalvoriaErrorReporter.report(
            "no-activity",
            "$what: 承载 context 里找不到 Activity",
            channelId,
        )
        null
    }

/**
 * 解析 `payload.ignoredKeys` 中的非空字符串。缺省 → 空列表。
 */
fun parseIgnoredKeys(payload: JSONObject?): List<String> {
    val arr = payload?.optJSONArray("ignoredKeys") ?: return emptyList()
    val out = ArrayList<String>(arr.length())
    for (i in 0 until arr.length()) {
        val s = arr.optString(i)
        // Empty strings are skipped, so the result can be shorter than the array.
        if (!s.isNullOrEmpty()) out.add(s)
    }
    return out
}
