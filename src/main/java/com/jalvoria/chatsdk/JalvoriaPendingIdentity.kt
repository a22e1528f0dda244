/*
 * Collects identify calls for one user until they are sent, so that the result is always the full
 * merged profile and data for the current userId.
 */
package com.jalvoria.chatsdk

import org.json.JSONObject

/** 单调合并:userId 变为不同值时丢弃旧 profile/data 后合并,恒产出全量画像 + 当前 userId */
internal class JalvoriaPendingIdentity {

    var userId: String? = null
        private set

    private val profile = JSONObject()
    private val data = JSONObject()

    fun identify(userId: String, profile: JSONObject?, data: JSONObject?) {
        // A new userId clears both objects first. For example, identify("a",{name}) and then
        // identify("a",{phone}) keeps name and phone, while a later identify("b",…) keeps only b's
        // fields.
        if (this.userId != userId) {
            this.userId = userId
            this.profile.clear(); this.data.clear()
        }
        this.profile.merge(profile)
        this.data.merge(data)
    }

    fun reset() {
        userId = null
        profile.clear(); data.clear()
    }

    /**
     * Returns the live internal object, not a copy.
     */
    fun profileOrNull(): JSONObject? = if (profile.length() > 0) profile else null
    fun dataOrNull(): JSONObject? = if (data.length() > 0) data else null

    private fun JSONObject.clear() {
        // The keys are copied into a list before removal so the object is not changed while it is
        // being iterated.
        keys().asSequence().toList().forEach { remove(it) }
    }

    private fun JSONObject.merge(src: JSONObject?) {
        src ?: return
        val it = src.keys()
        while (it.hasNext()) {
            val k = it.next()
            put(k, src.get(k))
        }
    }
}
