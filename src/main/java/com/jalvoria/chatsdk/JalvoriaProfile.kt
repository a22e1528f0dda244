/*
 * Optional profile fields for identify, which toJsonOrNull converts into trimmed JSON.
 */
package com.jalvoria.chatsdk

import org.json.JSONObject

/** identify 可选画像(所有字段可空) */
class JalvoriaProfile {
    @JvmField var name: String? = null
    @JvmField var avatar: String? = null
    @JvmField var phone: String? = null
    @JvmField var email: String? = null

    /** 规范化为画像 JSON:trim + 丢弃空/空白字段;全空返回 null */
    internal fun toJsonOrNull(): JSONObject? {
        val o = JSONObject()
        fun put(key: String, value: String?) {
            // Trimming happens first, so a value of "  " counts as empty and is left out.
            val v = value?.trim()
            if (!v.isNullOrEmpty()) o.put(key, v)
        }
        put("name", name); put("avatar", avatar)
        put("phone", phone); put("email", email)
        return if (o.length() == 0) null else o
    }
}
