/*
 * Keeps at most one suspended chat view so a later open can reuse it. put detaches the view,
 * points its MutableContextWrapper at the application context, and records a config signature and
 * a time. take checks both, empties the slot, points the wrapper at the caller's Activity and
 * resumes the view. A signature mismatch, an expired entry, a replacement, an identity change or a
 * memory trim all go through drop, which destroys the view.
 */
package com.jalvoria.chatsdk

import android.app.Activity
import android.content.Context
import android.content.MutableContextWrapper
import android.os.SystemClock
import android.view.ViewGroup

/**
 * 单槽 JalvoriaChatView 缓存池,供下次打开 SDK 时复用已有实例。
 *
 * - 只缓存 isPoolable 且 context 为 MutableContextWrapper 的 View
 * - 配置签名变化立即丢弃,避免串渠道
 * - 5 分钟 TTL,过期视同未命中
 * - 入池时 context 改指向 ApplicationContext,take 时再挂到调用方 Activity
 */
object JalvoriaChatViewPool {

    private var view: JalvoriaChatView? = null
    private var signature: String? = null
    private var pooledAtMs: Long = 0L

    /**
     * Five minutes. take measures age with elapsedRealtime, so time the device spends asleep
     * counts toward it.
     */
    private const val TTL_MS = 5 * 60 * 1000L

    /**
     * 取一个可复用 View(命中则返回经过 repoint+resume 的 View);未命中返回 null。
     * 已命中的池槽会被取走(单槽)。
     */
    fun take(activity: Activity, config: JalvoriaChatConfig): JalvoriaChatView? {
        val cached = view ?: return null
        // A change in channel, color scheme, loader, device, current user, routing or extra query
        // destroys the cached view instead of reusing it.
        if (signature != signatureOf(config)) { drop("signature mismatch"); return null }
        if (SystemClock.elapsedRealtime() - pooledAtMs > TTL_MS) { drop("ttl expired"); return null }
        if (cached.parent != null) return null  // 防御:池中 View 不该有父
        // 取走
        view = null
        signature = null
        val ctx = cached.context
        // The wrapper is pointed at the caller's Activity before poolDidResume, so the view
        // resumes against a live Activity and not the application context.
        if (ctx is MutableContextWrapper) ctx.baseContext = activity
        cached.poolDidResume()
        return cached
    }

    /** 缓存一个刚退场的 View;不可缓存时返回 false。 */
    fun put(chat: JalvoriaChatView, config: JalvoriaChatConfig): Boolean {
        if (!chat.isPoolable) return false
        val ctx = chat.context
        if (ctx !is MutableContextWrapper) return false  // 非 wrapContext 创建的 View 不缓存
        // Putting the already pooled instance again skips drop, which would otherwise destroy the
        // view being stored.
        if (view !== chat) drop("replaced by newer")
        // 先从父容器摘除
        (chat.parent as? ViewGroup)?.removeView(chat)
        // 入池期间不持有旧 Activity,take 时再挂新 Activity。
        ctx.baseContext = ctx.applicationContext
        chat.poolWillSuspend()
        view = chat
        signature = signatureOf(config)
        pooledAtMs = SystemClock.elapsedRealtime()
        return true
    }

    /** 销毁并清空池槽。 */
    fun drop(reason: String) {
        val v = view ?: return
        view = null
        signature = null
        (v.parent as? ViewGroup)?.removeView(v)
        v.destroy()
    }

    /** 身份切换时丢弃池槽。 */
    fun dropForIdentityChange() { drop("identity changed") }

    /** 内存紧张时主动释放。 */
    fun onTrimMemory() { drop("trim memory") }

    fun wrapContext(activity: Activity): Context = MutableContextWrapper(activity)

    /**
     * Fields are joined with a control-character separator. Routing adds skill group, fallback and
     * fallback group. extraQuery is sorted by key, so {b=2, a=1} and {a=1, b=2} both give a=1&b=2
     * and the same signature.
     */
    private fun signatureOf(c: JalvoriaChatConfig): String = buildString {
        append(c.channelId).append('\u0001')
        append(c.colorScheme).append('\u0001')
        append(c.loaderUrl).append('\u0001')
        append(c.deviceId ?: "").append('\u0001')
        append(JalvoriaChat.currentUserId ?: "").append('\u0001')
        c.routing?.let { append(it.skillGroup).append('|').append(it.fallback ?: "").append('|').append(it.fallbackGroup ?: "") }
        append('\u0001')
        append(c.extraQuery.toSortedMap().entries.joinToString("&") { (k, v) -> "$k=$v" })
    }
}
