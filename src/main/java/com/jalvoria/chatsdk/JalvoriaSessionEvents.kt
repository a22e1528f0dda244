/*
 * Turns a JSON event payload into listener callbacks: dispatch reads the event name and its data
 * object, fires the matching typed callback through notify, then passes the raw name and data to
 * onEvent for every named event. Both message events build their value with toMessage.
 */
package com.jalvoria.chatsdk

import org.json.JSONObject

internal object JalvoriaSessionEvents {
    // `notify` applies the given callback to each registered listener.
    fun dispatch(payload: JSONObject?, notify: (JalvoriaChatListener.() -> Unit) -> Unit) {
        // A null payload or a missing or empty name returns before any listener is notified,
        // including onEvent.
        val name = payload?.optString("name")?.takeIf { it.isNotEmpty() } ?: return
        val d = payload.optJSONObject("data")
        when (name) {
            "message" -> d?.let { j -> notify { onMessage(toMessage(j)) } }
            "message:incoming" -> d?.let { j -> notify { onIncomingMessage(toMessage(j)) } }
            "network:online" -> notify { onNetworkChanged(true) }
            "network:offline" -> notify { onNetworkChanged(false) }
            "conversation:start" ->
                d?.optString("conversationId")?.takeIf { it.isNotEmpty() }?.let { id ->
                    notify { onConversationStart(id) }
                }
            "conversation:end" ->
                notify {
                    onConversationEnd(d?.optString("conversationId")?.takeIf { s -> s.isNotEmpty() })
                }
            else -> Unit
        }
        notify { onEvent(name, d) }
    }

    /**
     * Only serverId turns an empty value into null, and a missing createdAt becomes 0.
     */
    internal fun toMessage(d: JSONObject): JalvoriaMessage =
        JalvoriaMessage(
            serverId = d.optString("serverId").takeIf { it.isNotEmpty() },
            from = d.optString("from"),
            text = d.optString("text"),
            contentType = d.optString("contentType"),
            createdAt = d.optLong("createdAt"),
        )
}
