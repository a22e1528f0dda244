/*
 * Connects the chat view's WebView to the SDK. The skeleton page may answer resource requests, and
 * each page start clears the bridge-ready flag. History changes report back-navigation state, and
 * main-frame errors show the offline view. Main-frame navigations are handed to openOutside, and a
 * dead renderer triggers a rebuild.
 */
package com.jalvoria.chatsdk

import android.graphics.Bitmap
import android.os.Build
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.annotation.RequiresApi

/**
 * JalvoriaChatView 使用的 WebViewClient。
 *
 * - 骨架屏拦截:`shouldInterceptRequest` 交给 JalvoriaSkeletonPage 处理
 * - 主框架加载失败时显示离线页
 * - 渲染进程死亡:上报后销毁旧 WebView 并重新加载
 * - 主框架跳转交给 openOutside
 */
internal class JalvoriaChatWebViewClient(
    private val skeletonPage: JalvoriaSkeletonPage,
    private val chatView: JalvoriaChatView,
) : WebViewClient() {

    override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? {
        val url = request?.url ?: return null
        // Whatever intercept returns is used; a null result lets the WebView load the URL itself.
        return skeletonPage.intercept(url)
    }

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        // 新页面开始加载,bridge 尚未就绪
        chatView.isBridgeReady = false
    }

    override fun doUpdateVisitedHistory(view: WebView?, url: String?, isReload: Boolean) {
        super.doUpdateVisitedHistory(view, url, isReload)
        // 历史记录变化后,回调更新"是否能后退"
        chatView.onCanGoBackChanged?.invoke(view?.canGoBack() ?: false)
    }

    override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
        if (request?.isForMainFrame == true) {
            // Subresource failures are ignored, so only a failed main document replaces the chat
            // with the offline view.
            chatView.showOfflineView("main frame load error")
        }
    }

    @RequiresApi(Build.VERSION_CODES.O)
    override fun onRenderProcessGone(view: WebView?, detail: RenderProcessGoneDetail?): Boolean {
        JalvoriaErrorReporter.report(
            "load",
            "render process gone (likely OOM)",
            chatView.config?.channelId,
            mapOf("did_crash" to (detail?.didCrash()?.toString() ?: "unknown"))
        )
        val old = chatView.webView
        if (old != null) {
            chatView.removeView(old)
            old.destroy()
        }
        // The reference is cleared before reload so the dead WebView is not reused. Returning true
        // tells the system the app handled the crash, so the app process is not killed.
        chatView.webView = null
        chatView.reload()
        return true
    }

    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        val uri = request?.url ?: return false
        // 主框架跳转不在 WebView 内加载,交给 openOutside 处理
        if (!request.isForMainFrame) return false
        chatView.openOutside(uri.toString())
        return true
    }
}
