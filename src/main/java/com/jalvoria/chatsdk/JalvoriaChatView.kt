package com.jalvoria.chatsdk

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import org.json.JSONObject

/**
 * 聊天 WebView 容器:建 WebView、加载骨架页、收页面桥事件并转给 [listener],
 * 向页面下发命令(见 shared 的桥约定)。
 */
class JalvoriaChatView(context: Context) : FrameLayout(context), JalvoriaChatCommandTarget {

    /** 宿主回调。 */
    var listener: JalvoriaChatListener? = null
    /** 当前配置;load 之前为 null。 */
    var config: JalvoriaChatConfig? = null
        private set
    var webView: WebView? = null
        internal set
    /** 页面 ready 之后为 true;每次开始加载新页面时清掉。 */
    var isBridgeReady: Boolean = false
        internal set
    /** true 时 inset 由宿主(sheet)处理,本 View 不自行避让系统栏。 */
    var hostOwnsInsets: Boolean = false
        set(value) { field = value; ViewCompat.requestApplyInsets(this) }

    internal var onCanGoBackChanged: ((Boolean) -> Unit)? = null
    /** 页面请求关闭且 listener 未处理时调用(承载 Activity 设置)。 */
    internal var onCloseRequested: (() -> Unit)? = null
    /** 页面 header 身份变化(标题跟随坐席用)。 */
    internal var onHeaderIdentity: ((JalvoriaHeaderIdentity) -> Unit)? = null

    private var launcher: JalvoriaSystemLauncher? = null
    private val mainHandler = Handler(Looper.getMainLooper())
    private val bootWait = JalvoriaBootWaitView(this)
    private var offlineView: ViewGroup? = null
    private var destroyed = false
    private val attachmentChooser = JalvoriaAttachmentChooser(context) { launcher }
    private val permissionBridge = JalvoriaWebPermissionBridge(context, object : JalvoriaWebPermissionBridge.Deps {
        override fun showRationaleTakeover(kind: String, cb: JalvoriaPermissionRationaleCallback) =
            listener?.onShowPermissionRationale(kind, cb) == true
        override fun launcher() = launcher
        override fun sendGateResult(requestId: String, granted: Boolean) =
            sendCommand("permissionGateResult", JSONObject().put("requestId", requestId).put("granted", granted))
        override fun rationaleText(): Map<String, String> = config?.permissionRationaleText.orEmpty()
    })

    /** 可缓存:已加载、未销毁、不在离线页。 */
    val isPoolable: Boolean
        get() = !destroyed && webView != null && offlineView == null

    init {
        ViewCompat.setOnApplyWindowInsetsListener(this) { v, insets ->
            // Without a host handling insets, the content keeps clear of the system bars itself.
            val bars = if (hostOwnsInsets) null else insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(bars?.left ?: 0, bars?.top ?: 0, bars?.right ?: 0, bars?.bottom ?: 0)
            insets
        }
    }

    fun setSystemLauncher(launcher: JalvoriaSystemLauncher) {
        this.launcher = launcher
    }

    fun setOnCanGoBackChanged(callback: (Boolean) -> Unit) {
        onCanGoBackChanged = callback
    }

    /** 按 [config] 建 WebView 并加载骨架页;ready 之前显示等待转圈。 */
    fun load(config: JalvoriaChatConfig) {
        this.config = config
        JalvoriaChat.attach(this)
        JalvoriaErrorReporter.isEnabled = config.errorReportingEnabled
        JalvoriaErrorReporter.resolveEnvironment(context)
        reload()
    }

    /** 重新加载页面;WebView 已被丢弃(如渲染进程死亡)时新建一个。 */
    fun reload() {
        val cfg = config ?: return
        offlineView?.let { removeView(it) }
        offlineView = null
        isBridgeReady = false
        val wv = webView ?: buildWebView(cfg)
        wv.loadUrl(JalvoriaPageLoad.skeletonUrl(cfg))
        bootWait.attach(pageIsDark())
    }

    private fun buildWebView(cfg: JalvoriaChatConfig): WebView {
        val prepared = JalvoriaWebViewSetup.create(
            context,
            cfg.loaderUrl,
            {
                JalvoriaPageLoad.contextScript(
                    cfg,
                    JalvoriaAnonymousIdStore(context, cfg.anonymousIdScope).read(),
                    hostIsDark(),
                    JalvoriaChat.runtimeCache(context).pendingIdentityReset,
                )
            },
            BridgeReceiver(),
            { JalvoriaPageLoad.explicitScheme(cfg, hostIsDark()) },
        )
        val wv = prepared.webView
        wv.webViewClient = JalvoriaChatWebViewClient(prepared.skeletonPage, this)
        // The page's file chooser and getUserMedia requests.
        wv.webChromeClient = object : WebChromeClient() {
            override fun onShowFileChooser(
                webView: WebView?,
                callback: ValueCallback<Array<Uri>>?,
                params: FileChooserParams?,
            ): Boolean = attachmentChooser.show(callback, params)

            override fun onPermissionRequest(request: PermissionRequest?) {
                permissionBridge.onWebPermissionRequest(request)
            }
        }
        addView(wv, 0, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        webView = wv
        return wv
    }

    private fun hostIsDark() = JalvoriaChatActivity.isDark(context)

    /** The page's own scheme, as the skeleton page gets it. */
    private fun pageIsDark() = JalvoriaPageLoad.explicitScheme(config, hostIsDark()) == "dark"

    /** 显示离线页(带重试),并回调 onLoadFailed。 */
    fun showOfflineView(reason: String) {
        bootWait.detach()
        if (offlineView == null) {
            val cfg = config
            val dark = pageIsDark()
            val ink = if (dark) JalvoriaHeaderBar.INK_DARK else JalvoriaHeaderBar.INK_LIGHT
            val box = LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER
                isClickable = true
                setBackgroundColor(if (dark) JalvoriaHeaderBar.SURFACE_DARK else JalvoriaHeaderBar.SURFACE_LIGHT)
                addView(TextView(context).apply {
                    text = cfg?.resolveOfflineText(context) ?: "Network unavailable"
                    setTextColor(ink)
                    gravity = Gravity.CENTER
                })
                addView(Button(context).apply {
                    text = cfg?.resolveRetryLabel(context) ?: "Retry"
                    setOnClickListener { reload() }
                })
            }
            addView(box, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
            offlineView = box
        }
        listener?.onLoadFailed(reason)
    }

    /** 页面内跳转:listener 未处理时交给系统打开。 */
    fun openOutside(url: String) {
        if (listener?.onOpenUrl(url) != true) JalvoriaSystemActions.openExternally(context, url)
    }

    /** 返回键:页面有历史时后退并返回 true。 */
    fun handleBackPressed(): Boolean {
        val wv = webView ?: return false
        if (offlineView != null || !wv.canGoBack()) return false
        wv.goBack()
        return true
    }

    fun onHostStart() {
        webView?.onResume()
        JalvoriaChat.setShown(this, true)
    }

    fun onHostStop() {
        webView?.onPause()
        JalvoriaChat.setShown(this, false)
    }

    /** 入池前:暂停 WebView。 */
    fun poolWillSuspend() {
        webView?.onPause()
    }

    /** 出池后:恢复 WebView 并补一次渲染。 */
    fun poolDidResume() {
        webView?.onResume()
        JalvoriaRenderKick.kick(webView)
    }

    fun destroy() {
        if (destroyed) return
        destroyed = true
        isBridgeReady = false
        JalvoriaChat.detach(this)
        mainHandler.removeCallbacksAndMessages(null)
        attachmentChooser.dispose()
        permissionBridge.dispose()
        bootWait.detach()
        webView?.let { removeView(it); it.destroy() }
        webView = null
    }

    /** 仅在桥就绪时下发;之前的命令由各 pending 状态在 ready 时重放。 */
    override fun sendCommand(name: String, payload: JSONObject) {
        if (!isBridgeReady) return
        webView?.evaluateJavascript(
            "window.${JalvoriaBridgeConstants.BRIDGE_KEY}&&window.${JalvoriaBridgeConstants.BRIDGE_KEY}" +
                ".command(${JSONObject.quote(name)},$payload)",
            null,
        )
    }

    /** 页面事件,主线程处理。 */
    internal fun handleEvent(json: String) {
        if (destroyed) return
        val event = runCatching { JSONObject(json) }.getOrNull() ?: return
        val p = event.optJSONObject("payload")
        val l = listener
        when (event.optString("type")) {
            "ready" -> {
                isBridgeReady = true
                bootWait.handOff()
                p?.optString("apiBase")?.takeIf { it.isNotEmpty() }?.let { JalvoriaChat.runtimeCache(context).apiBase = it }
                JalvoriaChat.onBridgeReady(this)
                // The sheet re-sends its insets now that the page can receive them.
                ViewCompat.requestApplyInsets(this)
                l?.onReady()
            }
            "loader-error" -> showOfflineView("loader-error")
            "badge" -> l?.onUnreadChanged(p?.optInt("count") ?: 0)
            "identified" -> p?.optString("userId")?.takeIf { it.isNotEmpty() }?.let { id ->
                l?.onIdentified(id)
                parseIgnoredKeys(p).takeIf { it.isNotEmpty() }?.let { l?.onCustomFieldsIgnored(it) }
            }
            "user-reset" -> {
                JalvoriaChat.onUserReset(context)
                l?.onUserReset()
            }
            "anonymous-id" -> p?.optString("anonymousId")?.takeIf { it.isNotEmpty() }?.let { id ->
                JalvoriaAnonymousIdStore(context, config?.anonymousIdScope).write(id)
                l?.onAnonymousIdChanged(id)
            }
            "open-url" -> p?.optString("url")?.takeIf { it.isNotEmpty() }?.let { openOutside(it) }
            "download" -> p?.optString("url")?.takeIf { it.isNotEmpty() }?.let { url ->
                val filename = p.optString("filename").takeIf { it.isNotEmpty() }
                if (l?.onDownload(url, filename) != true) JalvoriaSystemActions.download(context, url, filename)
            }
            "close" -> if (l?.onClose() != true) onCloseRequested?.invoke()
            "header" -> {
                fun str(k: String) = p?.optString(k)?.takeIf { it.isNotEmpty() }
                val identity = JalvoriaHeaderIdentity(
                    str("nickname"), str("avatar"), str("signature"), str("source"), p?.optBoolean("pending") ?: false,
                )
                l?.onHeaderIdentityChanged(identity)
                onHeaderIdentity?.invoke(identity)
            }
            "permission-gate" -> {
                val requestId = p?.optString("requestId").orEmpty()
                if (requestId.isNotEmpty()) permissionBridge.onGateRequest(requestId, p?.optString("kind").orEmpty())
            }
            "action-click" -> p?.optString("id")?.takeIf { it.isNotEmpty() }?.let { l?.onActionClick(it) }
            "session-event" -> JalvoriaSessionEvents.dispatch(p) { cb -> listener?.cb() }
        }
    }

    /** 以 `JalvoriaAppBridge` 注册给页面的对象;JS 线程调用,转到主线程。 */
    inner class BridgeReceiver {
        @JavascriptInterface
        fun onSdkEvent(json: String) {
            mainHandler.post { handleEvent(json) }
        }
    }
}
