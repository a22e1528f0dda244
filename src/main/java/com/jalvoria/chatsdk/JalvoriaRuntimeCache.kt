/*
 * Keeps apiBase and two flags in private SharedPreferences so they survive restarts. Each getter
 * reads the preferences directly, with no in-memory copy.
 */
package com.jalvoria.chatsdk

import android.content.Context
import android.content.SharedPreferences

/** 持久化缓存(SharedPreferences):apiBase、待定的身份重置标记、未读跟踪意愿 */
internal class JalvoriaRuntimeCache(context: Context) {

    private val prefs = context.applicationContext
        .getSharedPreferences("jalvoria_chat_sdk", Context.MODE_PRIVATE)

    /**
     * apply writes asynchronously, and on SharedPreferences putString with null removes the key.
     */
    var apiBase: String?
        get() = prefs.getString("apiBase", null)
        set(value) = prefs.edit().putString("apiBase", value).apply()

    /** 调用 reset 后尚待处理的身份重置标记,持久化保存 */
    var pendingIdentityReset: Boolean
        get() = prefs.getBoolean("pendingIdentityReset", false)
        set(value) = prefs.edit().putBoolean("pendingIdentityReset", value).apply()

    /** 是否希望跟踪未读,持久化保存 */
    var unreadTrackingWanted: Boolean
        get() = prefs.getBoolean("unreadTrackingWanted", false)
        set(value) = prefs.edit().putBoolean("unreadTrackingWanted", value).apply()
}
