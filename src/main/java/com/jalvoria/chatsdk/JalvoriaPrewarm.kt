/*
 * Preloads loader resources in a hidden WebView that exists for at most 30 seconds. start loads
 * prewarm HTML under the loader's origin and schedules stop, and stop cancels the timer and
 * destroys the WebView.
 */
package com.jalvoria.chatsdk

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.webkit.WebView

internal object JalvoriaPrewarm {
    private val handler = Handler(Looper.getMainLooper())
    private var downloader: WebView? = null
    private const val TIMEOUT_MS = 30_000L
    private val stopRunnable = Runnable { stop() }

    fun start(context: Context, config: JalvoriaChatConfig) {
        // Only one prewarm runs at a time, so further starts are ignored until stop clears
        // downloader.
        if (downloader != null) return
        val uri = runCatching { Uri.parse(config.loaderUrl) }.getOrNull() ?: return
        val scheme = uri.scheme ?: return
        val host = uri.host ?: return
        // Only the origin is kept. An explicit port such as 8443 becomes ":8443", and Uri reports
        // -1 when there is no port, so nothing is appended then.
        val cdn = buildString {
            append(scheme).append("://").append(host)
            if (uri.port > 0) append(":").append(uri.port)
        }
        val wv = runCatching { WebView(context.applicationContext) }.getOrNull() ?: return
        wv.settings.javaScriptEnabled = true
        downloader = wv
        wv.loadDataWithBaseURL(
            cdn, JalvoriaBridgeConstants.prewarmHtml(JalvoriaBridgeConstants.DEFAULT_API_ORIGIN, cdn, config.channelId),
            "text/html", "utf-8", null,
        )
        handler.postDelayed(stopRunnable, TIMEOUT_MS)
    }

    fun stop() {
        // Removing the runnable means a manual stop leaves no timer that would fire later.
        handler.removeCallbacks(stopRunnable)
        downloader?.destroy()
        downloader = null
    }
}
