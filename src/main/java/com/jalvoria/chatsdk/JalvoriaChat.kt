package com.jalvoria.chatsdk

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import org.json.JSONObject

/**
 * SDK 入口:打开聊天(全屏 / 底部 sheet),设置全局 [JalvoriaChatListener]。
 *
 *   JalvoriaChat.setListener(myListener)
 *   JalvoriaChat.open(context, JalvoriaChatConfig("<channel-id>"))
 */
object JalvoriaChat {
    private var listener: JalvoriaChatListener? = null
    private val pendingIdentity = JalvoriaPendingIdentity()
    private val shellState = JalvoriaPendingShellState()
    /** 已加载、未销毁的聊天 View;就绪的那些立即收到命令。 */
    private val views = LinkedHashSet<JalvoriaChatView>()
    /** 宿主正在显示的聊天;有它们时由页面的 badge 事件报未读,不轮询。 */
    private val shownChats = HashSet<JalvoriaChatView>()
    private var unreadConfig: JalvoriaChatConfig? = null
    private var appContext: Context? = null
    /** 还没有 context 可写入缓存时调用了 reset。 */
    private var resetUnsaved = false

    /** 当前 identify 的用户;池签名用它区分用户。 */
    @JvmStatic
    val currentUserId: String?
        get() = pendingIdentity.userId

    @JvmStatic
    fun setListener(listener: JalvoriaChatListener?) {
        this.listener = listener
    }

    @JvmStatic
    fun getListener(): JalvoriaChatListener? = listener

    /** 全屏打开聊天。 */
    @JvmStatic
    fun open(context: Context, config: JalvoriaChatConfig) {
        start(context, Intent(context, JalvoriaChatActivity::class.java), config)
    }

    /** 以底部 sheet 打开聊天;[channelHeader] 为 true 时用页面自带的渠道 header,不画原生 header。 */
    @JvmStatic
    @JvmOverloads
    fun openSheet(context: Context, config: JalvoriaChatConfig, channelHeader: Boolean = false) {
        val intent = Intent(context, JalvoriaChatSheetActivity::class.java)
            .putExtra("jalvoria.sheetChannelHeader", channelHeader)
        start(context, intent, config)
    }

    /** 预热:提前把 loader 及其资源拉进 WebView 的 http 缓存。 */
    @JvmStatic
    fun prewarm(context: Context, config: JalvoriaChatConfig) {
        JalvoriaPrewarm.start(context, config)
    }

    /** 开关未读跟踪:开启后,没有聊天在显示时按 config.unreadPollIntervalSeconds 轮询未读数(onUnreadChanged)。 */
    @JvmStatic
    fun setUnreadTracking(context: Context, config: JalvoriaChatConfig, enabled: Boolean) {
        runtimeCache(context).unreadTrackingWanted = enabled
        unreadConfig = config
        updateUnreadPolling()
    }

    internal fun setShown(view: JalvoriaChatView, shown: Boolean) {
        val changed = if (shown) shownChats.add(view) else shownChats.remove(view)
        if (changed) updateUnreadPolling()
    }

    private fun updateUnreadPolling() {
        val ctx = appContext
        val cfg = unreadConfig
        if (ctx != null && cfg != null && shownChats.isEmpty() && JalvoriaRuntimeCache(ctx).unreadTrackingWanted) {
            JalvoriaUnreadPoller.start(ctx, cfg)
        } else {
            JalvoriaUnreadPoller.stop()
        }
    }

    /** 绑定用户身份;已就绪的聊天立即收到 identify,其余在 ready 时收到。 */
    @JvmStatic
    @JvmOverloads
    fun identify(userId: String, profile: JalvoriaProfile? = null, data: JSONObject? = null) {
        val previous = pendingIdentity.userId
        pendingIdentity.identify(userId, profile?.toJsonOrNull(), data)
        if (previous != userId) JalvoriaChatViewPool.dropForIdentityChange()
        val payload = identifyPayload() ?: return
        views.forEach { it.sendCommand("identify", payload) }
    }

    /** 退出登录:清身份,下次加载带 identityReset,直到页面回报 user-reset。 */
    @JvmStatic
    fun reset() {
        pendingIdentity.reset()
        val ctx = appContext
        if (ctx != null) JalvoriaRuntimeCache(ctx).pendingIdentityReset = true else resetUnsaved = true
        JalvoriaChatViewPool.dropForIdentityChange()
        views.forEach { it.sendCommand("reset", JSONObject()) }
    }

    /** 技能组路由;null 清除。 */
    @JvmStatic
    fun setRouting(routing: JalvoriaRouting?) {
        shellState.routing = routing
        views.forEach { it.sendCommand("setRouting", JSONObject().put("routing", routing?.payload() ?: JSONObject.NULL)) }
    }

    /** 注册按钮动作(payload 须带 id,同 id 覆盖)。 */
    @JvmStatic
    fun registerAction(payload: JSONObject) {
        if (payload.optString("id").isEmpty()) return
        shellState.registerAction(payload)
        views.forEach { it.sendCommand("registerAction", payload) }
    }

    @JvmStatic
    fun unregisterAction(id: String) {
        shellState.unregisterAction(id)
        views.forEach { it.sendCommand("unregisterAction", JSONObject().put("id", id)) }
    }

    /** 预发送内容:有就绪聊天时直接下发,否则合并暂存,下一个 ready 时下发一次。 */
    @JvmStatic
    fun presend(payload: JSONObject?) {
        val ready = views.filter { it.isBridgeReady }
        if (ready.isEmpty()) {
            shellState.mergePresend(payload)
            return
        }
        ready.forEach { it.sendCommand("setPresend", JSONObject().put("presend", payload ?: JSONObject.NULL)) }
    }

    private fun identifyPayload(): JSONObject? {
        val userId = pendingIdentity.userId ?: return null
        return JSONObject().put("userId", userId).apply {
            pendingIdentity.profileOrNull()?.let { put("profile", it) }
            pendingIdentity.dataOrNull()?.let { put("data", it) }
        }
    }

    /** 运行时缓存;顺带记下 application context,补写之前没能保存的 reset 标记。 */
    internal fun runtimeCache(context: Context): JalvoriaRuntimeCache {
        appContext = context.applicationContext
        val cache = JalvoriaRuntimeCache(context)
        if (resetUnsaved) {
            cache.pendingIdentityReset = true
            resetUnsaved = false
        }
        return cache
    }

    internal fun attach(view: JalvoriaChatView) {
        views += view
    }

    internal fun detach(view: JalvoriaChatView) {
        views -= view
        setShown(view, false)
    }

    /** 页面 ready:依次重放待定的 reset、identify 与路由/动作/预发送。 */
    internal fun onBridgeReady(view: JalvoriaChatView) {
        if (runtimeCache(view.context).pendingIdentityReset) view.sendCommand("reset", JSONObject())
        identifyPayload()?.let { view.sendCommand("identify", it) }
        shellState.replay(view)
    }

    /** 页面确认 user-reset:清掉待定的 reset 标记。 */
    internal fun onUserReset(context: Context) {
        runtimeCache(context).pendingIdentityReset = false
    }

    private fun start(context: Context, intent: Intent, config: JalvoriaChatConfig) {
        runtimeCache(context)
        intent.putExtras(Bundle().also { config.writeTo(it) })
        // Outside an Activity the chat needs a task of its own.
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }
}
