/*
 * Holds at most one pending callback, and each callback runs exactly once, either with a result or
 * with cancelValue.
 */
package com.jalvoria.chatsdk

/**
 * 一次性待决回调槽。规则:
 * 新请求前先以取消值了结旧回调(防静默丢回调);结果到达先 disarm 再投递(防二次触发)。
 */
internal class JalvoriaPendingSlot<R>(private val cancelValue: R) {
    private var pending: ((R) -> Unit)? = null

    fun arm(callback: (R) -> Unit) {
        pending?.invoke(cancelValue)
        pending = callback
    }

    fun disarm() { pending = null }

    fun deliver(result: R): Boolean {
        val cb = pending ?: return false
        // The slot is cleared before the callback runs, so an arm call made inside the callback
        // does not cancel the new request.
        pending = null
        cb(result)
        return true
    }

    fun dispose() {
        pending?.invoke(cancelValue)
        pending = null
    }
}
