/*
 * Holds routing, actions and presend fields set before a command target exists, and replay sends
 * them all in one pass.
 */
package com.jalvoria.chatsdk

import org.json.JSONObject

/** 暂存待下发的路由 / Action / 预发送,由 replay 一次性同步给目标 */
internal class JalvoriaPendingShellState {

    var routing: JalvoriaRouting? = null
    private val actions = LinkedHashMap<String, JSONObject>()   // 可多 id 累积,按 id upsert
    private var presend: JSONObject? = null                     // 工作副本,可多次 merge

    fun mergePresend(payload: JSONObject?) {
        // A null payload discards every presend field merged so far.
        if (payload == null) { presend = null; return }
        val cur = presend ?: JSONObject()
        val it = payload.keys()
        while (it.hasNext()) { val k = it.next(); cur.put(k, payload.get(k)) }
        presend = cur
    }

    fun registerAction(payload: JSONObject) {
        // optString gives "" when id is missing, so actions without an id are dropped and a
        // repeated id replaces the earlier payload.
        val id = payload.optString("id")
        if (id.isEmpty()) return
        actions[id] = payload
    }

    fun unregisterAction(id: String) {
        actions.remove(id)
    }

    /**
     * Commands go out in this order: routing, then actions in registration order, then presend.
     * Only presend is cleared, so the next replay sends routing and actions again.
     */
    fun replay(target: JalvoriaChatCommandTarget) {
        routing?.let { target.sendCommand("setRouting", JSONObject().put("routing", it.payload())) }
        actions.values.forEach { target.sendCommand("registerAction", it) }
        presend?.let { target.sendCommand("setPresend", JSONObject().put("presend", it)) }
        presend = null
    }
}
