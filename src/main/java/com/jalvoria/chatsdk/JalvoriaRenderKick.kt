/*
 * Makes a WebView redraw by pausing and resuming it after the content now visible has been
 * committed.
 */
package com.jalvoria.chatsdk

import android.os.Build
import android.webkit.WebView

/**
 * 等当前可见状态合成完成后,补一次 onPause/onResume/invalidate,促使 WebView 重新渲染。
 */
@Suppress("DEPRECATION")
internal object JalvoriaRenderKick {
    fun kick(webView: WebView?) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return   // VisualStateCallback 需 API 23+
        val wv = webView ?: return
        wv.postVisualStateCallback(0L, object : WebView.VisualStateCallback() {
            override fun onComplete(requestId: Long) {
                wv.post {
                    // Posting runs the pause/resume cycle after the callback returns, not inside
                    // it.
                    wv.onPause(); wv.onResume(); wv.invalidate()
                }
            }
        })
    }
}
