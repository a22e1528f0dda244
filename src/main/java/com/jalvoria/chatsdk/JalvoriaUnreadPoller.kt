package com.jalvoria.chatsdk

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors

/**
 * 聊天未打开时轮询未读数:每 config.unreadPollIntervalSeconds 秒请求一次
 * `GET <apiBase>/sdk/unread/<channelId>?visitor=<id>`(应答 `{"count": n}`),变化时在主线程回调
 * onUnreadChanged;失败的一次直接跳过。
 */
internal object JalvoriaUnreadPoller {
    private val handler = Handler(Looper.getMainLooper())
    private val io = Executors.newSingleThreadExecutor { r -> Thread(r, "jalvoria-unread").apply { isDaemon = true } }
    private var context: Context? = null
    private var config: JalvoriaChatConfig? = null
    private var lastCount: Int? = null
    private val tick = Runnable { poll() }

    fun start(context: Context, config: JalvoriaChatConfig) {
        stop()
        this.context = context.applicationContext
        this.config = config
        handler.post(tick)
    }

    fun stop() {
        handler.removeCallbacks(tick)
        config = null
    }

    private fun poll() {
        val ctx = context ?: return
        val cfg = config ?: return
        val apiBase = JalvoriaChat.runtimeCache(ctx).apiBase ?: JalvoriaBridgeConstants.DEFAULT_API_ORIGIN
        val visitor = JalvoriaChat.currentUserId
            ?: JalvoriaAnonymousIdStore(ctx, cfg.anonymousIdScope).read()
            ?: cfg.deviceId
        if (visitor != null) {
            val url = "$apiBase/sdk/unread/${Uri.encode(cfg.channelId)}?visitor=${Uri.encode(visitor)}"
            io.execute {
                val count = runCatching { fetchCount(url) }.getOrNull() ?: return@execute
                handler.post {
                    // A poll answered after tracking stopped or moved to another config is dropped.
                    if (config === cfg && count != lastCount) {
                        lastCount = count
                        JalvoriaChat.getListener()?.onUnreadChanged(count)
                    }
                }
            }
        }
        handler.postDelayed(tick, cfg.unreadPollIntervalSeconds * 1000L)
    }

    private fun fetchCount(url: String): Int? {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.connectTimeout = 10_000
        conn.readTimeout = 10_000
        try {
            if (conn.responseCode != HttpURLConnection.HTTP_OK) return null
            val body = conn.inputStream.bufferedReader().use { it.readText() }
            return JSONObject(body).getInt("count")
        } finally {
            conn.disconnect()
        }
    }
}
