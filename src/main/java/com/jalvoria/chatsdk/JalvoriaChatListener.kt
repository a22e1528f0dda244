package com.jalvoria.chatsdk

import org.json.JSONObject

/**
 * 聊天生命周期回调;各回调默认空实现。
 */
interface JalvoriaChatListener {
    /** SDK 已就绪。 */
    fun onReady() {}

    /** 未读数变化。 */
    fun onUnreadChanged(count: Int) {}

    /** identify 身份绑定成功。 */
    fun onIdentified(userId: String) {}

    /** identify 时被忽略的自定义字段名列表。 */
    fun onCustomFieldsIgnored(ignoredKeys: List<String>) {}

    /** 用户重置完成。 */
    fun onUserReset() {}

    /** 请求打开链接;true=已处理。 */
    fun onOpenUrl(url: String): Boolean = false

    /**
     * 下载请求;true=已处理。
     * @param filename 文件名(可空)。
     */
    fun onDownload(url: String, filename: String?): Boolean = false

    /** 关闭请求;true=已处理。 */
    fun onClose(): Boolean = false

    /**
     * 权限请求前 rationale 提示。
     * - false → 直接弹系统权限框(默认)
     * - true → 宿主自建 UI,完成后通过 [callback] 回应
     */
    fun onShowPermissionRationale(
        kind: String,
        callback: JalvoriaPermissionRationaleCallback,
    ): Boolean = false

    /** 按钮动作点击。 */
    fun onActionClick(id: String) {}

    /** 匿名标识变化。 */
    fun onAnonymousIdChanged(anonymousId: String) {}

    /** 加载失败。 */
    fun onLoadFailed(reason: String) {}

    /** 顶部 header 身份信息变化。 */
    fun onHeaderIdentityChanged(identity: JalvoriaHeaderIdentity) {}

    /** 事件透传。 */
    fun onEvent(name: String, payload: JSONObject?) {}

    /** 收到入站消息。 */
    fun onIncomingMessage(message: JalvoriaMessage) {}

    /** 消息回调。 */
    fun onMessage(message: JalvoriaMessage) {}

    /** 会话开始。 */
    fun onConversationStart(conversationId: String) {}

    /** 会话结束。 */
    fun onConversationEnd(conversationId: String?) {}

    /** 网络状态变化。 */
    fun onNetworkChanged(online: Boolean) {}
}
