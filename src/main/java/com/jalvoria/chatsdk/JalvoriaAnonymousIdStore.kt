/*
 * Reads and writes one anonymous ID string in the app's private preferences file, under a key that
 * may carry a scope suffix.
 */
package com.jalvoria.chatsdk

import android.content.Context
import android.content.SharedPreferences

class JalvoriaAnonymousIdStore(context: Context, scope: String?) {

    private val prefs: SharedPreferences = context.applicationContext
        .getSharedPreferences("jalvoria_chat_sdk", Context.MODE_PRIVATE)

    /**
     * A null or empty scope uses the bare key; scope "abc" gives "anonymousId.abc".
     */
    private val key: String = if (scope.isNullOrEmpty()) ANONYMOUS_ID_KEY
    else "$ANONYMOUS_ID_KEY.$scope"

    fun read(): String? = prefs.getString(key, null)

    fun write(value: String) {
        // apply commits in memory at once and writes to disk asynchronously.
        prefs.edit().putString(key, value).apply()
    }

    companion object {
        private const val ANONYMOUS_ID_KEY = "anonymousId"
    }
}
