/*
 * Routing settings for a conversation, sent as URL parameters by skeletonUrl and as JSON by
 * replay.
 */
package com.jalvoria.chatsdk

import org.json.JSONObject

/** 咨询分流配置 */
class JalvoriaRouting @JvmOverloads constructor(
    @JvmField val skillGroup: String,                // 裸值,URL 参数 sg
    @JvmField val fallback: String? = null,          // URL 参数 fb
    @JvmField val fallbackGroup: String? = null,     // URL 参数 fbg
) {
    /**
     * Fallback fields that are null are left out of the JSON instead of being written as null.
     */
    internal fun payload(): JSONObject {
        val o = JSONObject().put("skillGroup", skillGroup)
        fallback?.let { o.put("fallback", it) }
        fallbackGroup?.let { o.put("fallbackGroup", it) }
        return o
    }
}
