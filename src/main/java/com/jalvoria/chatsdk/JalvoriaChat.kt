package com.jalvoria.chatsdk

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle

/**
 * SDK 入口:打开聊天(全屏 / 底部 sheet),设置全局 [JalvoriaChatListener]。
 *
 *   JalvoriaChat.setListener(myListener)
 *   JalvoriaChat.open(context, JalvoriaChatConfig("<channel-id>"))
 */
object JalvoriaChat {
    private var listener: JalvoriaChatListener? = null

    /** 当前 identify 的用户;池签名用它区分用户。 */
    @JvmStatic
    var currentUserId: String? = null
        private set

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

    private fun start(context: Context, intent: Intent, config: JalvoriaChatConfig) {
        intent.putExtras(Bundle().also { config.writeTo(it) })
        // Outside an Activity the chat needs a task of its own.
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }
}
