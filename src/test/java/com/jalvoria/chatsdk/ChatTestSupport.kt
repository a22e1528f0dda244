package com.jalvoria.chatsdk

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Test helpers: start the SDK's activities from the intent JalvoriaChat sent, and play the page. */
internal object ChatTestSupport {
    fun nextStarted(from: Activity): Intent = shadowOf(from).nextStartedActivity

    private val launched = mutableListOf<ActivityController<*>>()

    fun <A : Activity> launch(cls: Class<A>, intent: Intent): ActivityController<A> =
        Robolectric.buildActivity(cls, intent).setup().also { launched += it }

    /** A fresh start for each test: the chats of earlier tests are closed and the pool emptied; gives a host activity. */
    fun reset(listener: JalvoriaChatListener?): Activity {
        JalvoriaErrorReporter.isEnabled = false
        JalvoriaChat.setListener(listener)
        launched.forEach { runCatching { it.pause().stop().destroy() } }
        launched.clear()
        JalvoriaChatViewPool.drop("test")
        return Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    /** JalvoriaChat.open from [host], then the activity it started. */
    fun open(host: Activity, config: JalvoriaChatConfig): ActivityController<JalvoriaChatActivity> {
        config.errorReportingEnabled = false // no reports leave the machine
        JalvoriaChat.open(host, config)
        val intent = nextStarted(host)
        check(intent.component!!.className == JalvoriaChatActivity::class.java.name)
        return launch(JalvoriaChatActivity::class.java, intent)
    }

    fun chatView(root: View): JalvoriaChatView? = when (root) {
        is JalvoriaChatView -> root
        is ViewGroup -> (0 until root.childCount).firstNotNullOfOrNull { chatView(root.getChildAt(it)) }
        else -> null
    }

    fun chatView(activity: Activity): JalvoriaChatView = chatView(activity.window.decorView)!!

    /** Plays one page event through the object registered as JalvoriaAppBridge. */
    fun event(webView: WebView, type: String, payload: JSONObject? = null) {
        val bridge = shadowOf(webView).getJavascriptInterface("JalvoriaAppBridge") as JalvoriaChatView.BridgeReceiver
        bridge.onSdkEvent(JSONObject().put("type", type).apply { payload?.let { put("payload", it) } }.toString())
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun lastJs(webView: WebView): String? = shadowOf(webView).lastEvaluatedJavascript

    fun command(name: String, payload: String) = "window.__jalvoriaLinkSDK&&window.__jalvoriaLinkSDK.command(\"$name\",$payload)"

    fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /** The skeleton page the WebView gets for its last loaded URL. */
    fun skeletonHtml(wv: WebView): String =
        shadowOf(wv).webViewClient.shouldInterceptRequest(wv, request(shadowOf(wv).lastLoadedUrl))!!.data.reader().readText()

    /** Records every listener callback by name. */
    class Recorder : JalvoriaChatListener {
        val calls = mutableListOf<String>()
        var handles = false
        override fun onReady() { calls += "onReady" }
        override fun onUnreadChanged(count: Int) { calls += "onUnreadChanged:$count" }
        override fun onIdentified(userId: String) { calls += "onIdentified:$userId" }
        override fun onCustomFieldsIgnored(ignoredKeys: List<String>) { calls += "onCustomFieldsIgnored:$ignoredKeys" }
        override fun onUserReset() { calls += "onUserReset" }
        override fun onOpenUrl(url: String): Boolean { calls += "onOpenUrl:$url"; return handles }
        override fun onDownload(url: String, filename: String?): Boolean { calls += "onDownload:$url:$filename"; return handles }
        override fun onClose(): Boolean { calls += "onClose"; return handles }
        override fun onActionClick(id: String) { calls += "onActionClick:$id" }
        override fun onAnonymousIdChanged(anonymousId: String) { calls += "onAnonymousIdChanged:$anonymousId" }
        override fun onLoadFailed(reason: String) { calls += "onLoadFailed:$reason" }
        override fun onHeaderIdentityChanged(identity: JalvoriaHeaderIdentity) { calls += "onHeaderIdentityChanged:${identity.nickname}" }
        override fun onEvent(name: String, payload: JSONObject?) { calls += "onEvent:$name" }
        override fun onMessage(message: JalvoriaMessage) { calls += "onMessage:${message.text}" }
        override fun onConversationStart(conversationId: String) { calls += "onConversationStart:$conversationId" }
    }
}
