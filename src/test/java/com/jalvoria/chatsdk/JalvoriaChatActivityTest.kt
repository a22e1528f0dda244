package com.jalvoria.chatsdk

import android.app.Activity
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.webkit.WebViewClient
import android.widget.Button
import android.window.OnBackInvokedDispatcher
import android.widget.TextView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class JalvoriaChatActivityTest {
    private val recorder = ChatTestSupport.Recorder()
    private lateinit var host: Activity

    @Before
    fun setUp() {
        host = ChatTestSupport.reset(recorder)
    }

    private fun open(config: JalvoriaChatConfig = JalvoriaChatConfig("ch1")) = ChatTestSupport.open(host, config)

    private fun texts(v: android.view.View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is android.view.ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun openFullScreenLoadsSkeletonWithConfigAndReportsReady() {
        val chat = open(JalvoriaChatConfig("ch1").apply { routing = JalvoriaRouting("vip") }).get()
        val view = ChatTestSupport.chatView(chat)
        val wv = view.webView!!
        assertEquals("https://appassets.androidplatform.net/jalvoria/index.html?c=ch1&sg=vip&hh=1", shadowOf(wv).lastLoadedUrl)
        // The skeleton page is answered from memory, with the context script inlined.
        val html = ChatTestSupport.skeletonHtml(wv)
        assertTrue(html.contains("window.__jalvoriaAppContext=") && html.contains(JalvoriaChatConfig("x").loaderUrl))
        assertNull(shadowOf(wv).webViewClient.shouldInterceptRequest(wv, ChatTestSupport.request("https://example.org/a.js")))
        assertFalse(view.isBridgeReady)
        view.sendCommand("reset", JSONObject())
        assertNull(ChatTestSupport.lastJs(wv))
        ChatTestSupport.event(wv, "ready")
        assertTrue(view.isBridgeReady)
        assertEquals(listOf("onReady"), recorder.calls)
        view.sendCommand("reset", JSONObject())
        assertEquals(ChatTestSupport.command("reset", "{}"), ChatTestSupport.lastJs(wv))
    }

    @Test
    fun pageEventsReachListenerAndTitleFollowsAgent() {
        val chat = open(JalvoriaChatConfig("ch1").apply { titleFollowsAgent = true; title = "Help" }).get()
        val wv = ChatTestSupport.chatView(chat).webView!!
        ChatTestSupport.event(wv, "badge", JSONObject().put("count", 3))
        ChatTestSupport.event(wv, "identified", JSONObject().put("userId", "u1").put("ignoredKeys", org.json.JSONArray(listOf("vip", ""))))
        ChatTestSupport.event(wv, "identified", JSONObject().put("userId", "u2"))
        ChatTestSupport.event(wv, "action-click", JSONObject().put("id", "buy"))
        ChatTestSupport.event(wv, "session-event", JSONObject().put("name", "message").put("data", JSONObject().put("text", "hi")))
        ChatTestSupport.event(wv, "no-such-type")
        assertEquals(
            listOf("onUnreadChanged:3", "onIdentified:u1", "onCustomFieldsIgnored:[vip]", "onIdentified:u2",
                "onActionClick:buy", "onMessage:hi", "onEvent:message"),
            recorder.calls,
        )
        assertTrue(texts(chat.window.decorView).contains("Help"))
        ChatTestSupport.event(wv, "header", JSONObject().put("nickname", "Mia").put("pending", false))
        assertTrue(texts(chat.window.decorView).contains("Mia"))
        // Without a nickname the title goes back to the configured one.
        ChatTestSupport.event(wv, "header", JSONObject().put("pending", true))
        assertTrue(texts(chat.window.decorView).contains("Help"))
        assertEquals(listOf("onHeaderIdentityChanged:Mia", "onHeaderIdentityChanged:null"), recorder.calls.takeLast(2))
    }

    @Test
    fun titleStaysWhenNotFollowingAgent() {
        val chat = open(JalvoriaChatConfig("ch1").apply { title = "Help" }).get()
        ChatTestSupport.event(ChatTestSupport.chatView(chat).webView!!, "header", JSONObject().put("nickname", "Mia"))
        assertTrue(texts(chat.window.decorView).contains("Help"))
        assertFalse(texts(chat.window.decorView).contains("Mia"))
    }

    @Test
    fun linksDownloadsAndCloseLeaveThePage() {
        val controller = open()
        val chat = controller.get()
        val wv = ChatTestSupport.chatView(chat).webView!!
        ChatTestSupport.event(wv, "open-url", JSONObject().put("url", "https://example.org/help"))
        assertEquals(Intent.ACTION_VIEW, shadowOf(chat).nextStartedActivity.action)
        // A main-frame navigation leaves the WebView too; a subframe stays.
        assertTrue(shadowOf(wv).webViewClient.shouldOverrideUrlLoading(wv, ChatTestSupport.request("tel:123")))
        assertEquals("tel:123", shadowOf(chat).nextStartedActivity.dataString)
        assertFalse(shadowOf(wv).webViewClient.shouldOverrideUrlLoading(wv, ChatTestSupport.request("https://x.org", mainFrame = false)))
        // A scheme outside the allow list is refused.
        ChatTestSupport.event(wv, "open-url", JSONObject().put("url", "intent://evil"))
        assertNull(shadowOf(chat).nextStartedActivity)

        ChatTestSupport.event(wv, "download", JSONObject().put("url", "https://example.org/a.pdf").put("filename", "a.pdf"))
        val dm = RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        assertEquals(1, shadowOf(dm).requestCount)

        recorder.handles = true
        ChatTestSupport.event(wv, "open-url", JSONObject().put("url", "https://example.org/x"))
        ChatTestSupport.event(wv, "download", JSONObject().put("url", "https://example.org/b.pdf"))
        ChatTestSupport.event(wv, "close")
        assertNull(shadowOf(chat).nextStartedActivity)
        assertEquals(1, shadowOf(dm).requestCount)
        assertFalse(chat.isFinishing)
        recorder.handles = false
        ChatTestSupport.event(wv, "close")
        assertTrue(chat.isFinishing)
        assertEquals("onDownload:https://example.org/b.pdf:null", recorder.calls[recorder.calls.size - 3])
    }

    @Test
    fun offlineViewRetriesAndRendererDeathReloads() {
        val chat = open().get()
        val view = ChatTestSupport.chatView(chat)
        val wv = view.webView!!
        val client: WebViewClient = shadowOf(wv).webViewClient
        // A subframe error keeps the page.
        client.onReceivedError(wv, ChatTestSupport.request("https://x.org/img.png", mainFrame = false), null)
        assertTrue(view.isPoolable)
        client.onReceivedError(wv, ChatTestSupport.request(shadowOf(wv).lastLoadedUrl), null)
        assertFalse(view.isPoolable)
        assertEquals(listOf("onLoadFailed:main frame load error"), recorder.calls)
        val retry = (0 until view.childCount).map { view.getChildAt(it) }
            .filterIsInstance<android.view.ViewGroup>().last().getChildAt(1) as Button
        assertEquals("Retry", retry.text.toString())
        shadowOf(wv).pushEntryToHistory("a")
        retry.performClick()
        assertTrue(view.isPoolable)
        assertSame(wv, view.webView)

        ChatTestSupport.event(wv, "loader-error")
        assertEquals("onLoadFailed:loader-error", recorder.calls.last())
        assertFalse(view.isPoolable)

        client.onRenderProcessGone(wv, null)
        assertTrue(shadowOf(wv).wasDestroyCalled())
        val fresh = view.webView!!
        assertNotSame(wv, fresh)
        assertTrue(view.isPoolable)
        assertEquals(shadowOf(wv).lastLoadedUrl, shadowOf(fresh).lastLoadedUrl)
        assertSame(view, fresh.parent)
    }

    @Test
    fun backGoesThroughPageHistoryThenCloses() {
        // What the manifest's android:enableOnBackInvokedCallback gives on a device.
        RuntimeEnvironment.getApplication().applicationInfo.setEnableOnBackInvokedCallback(true)
        val chat = open().get()
        val wv = ChatTestSupport.chatView(chat).webView!!
        shadowOf(wv).setCanGoBack(true)
        shadowOf(wv).webViewClient.doUpdateVisitedHistory(wv, "https://x.org/2", false)
        // API 33+: the page's history gets back through the registered OnBackInvokedCallback.
        val callbacks = chat.window.decorView.viewRootImpl.onBackInvokedDispatcher.mOnBackInvokedCallbacks
        val registered = callbacks[OnBackInvokedDispatcher.PRIORITY_DEFAULT]!!.last()
        registered.onBackInvoked()
        assertEquals(1, shadowOf(wv).goBackInvocations)
        assertFalse(chat.isFinishing)
        shadowOf(wv).setCanGoBack(false)
        shadowOf(wv).webViewClient.doUpdateVisitedHistory(wv, "https://x.org/1", false)
        assertFalse(callbacks[OnBackInvokedDispatcher.PRIORITY_DEFAULT].orEmpty().contains(registered))
        @Suppress("DEPRECATION") chat.onBackPressed()
        assertTrue(chat.isFinishing)
    }

    @Test
    fun closedChatViewIsPooledAndReusedForTheSameConfig() {
        val first = open()
        val view = ChatTestSupport.chatView(first.get())
        ChatTestSupport.event(view.webView!!, "ready")
        first.get().finish()
        first.pause().stop().destroy()
        assertNull(view.parent)
        val second = open().get()
        assertSame(view, ChatTestSupport.chatView(second))
        assertSame(second, (view.context as android.content.MutableContextWrapper).baseContext)
        // Another channel does not get the pooled view, and the pool slot is dropped.
        second.finish()
        val third = open(JalvoriaChatConfig("other")).get()
        assertNotSame(view, ChatTestSupport.chatView(third))
    }
}
