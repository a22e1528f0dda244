package com.jalvoria.chatsdk

import android.app.Activity
import android.webkit.WebView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class JalvoriaChatIdentityTest {
    private val recorder = ChatTestSupport.Recorder()
    private lateinit var host: Activity

    @Before
    fun setUp() {
        host = ChatTestSupport.reset(recorder)
    }

    private fun open(config: JalvoriaChatConfig = JalvoriaChatConfig("ch1")) = ChatTestSupport.chatView(ChatTestSupport.open(host, config).get())

    /** The context object the skeleton page inlines for the page. */
    private fun pageContext(wv: WebView) = JSONObject(
        ChatTestSupport.skeletonHtml(wv).substringAfter("window.__jalvoriaAppContext=").substringBefore(";</script>"),
    )

    private fun command(name: String, payload: String) = ChatTestSupport.command(name, payload)

    @Test
    fun identifyWaitsForReadyThenGoesAtOnceAndChangeOfUserDropsPool() {
        val view = open()
        val wv = view.webView!!
        JalvoriaChat.identify("u1", JalvoriaProfile().apply { name = "  Ann " ; email = " " }, JSONObject().put("tier", 2))
        assertEquals("u1", JalvoriaChat.currentUserId)
        assertNull(ChatTestSupport.lastJs(wv))
        ChatTestSupport.event(wv, "ready")
        assertEquals(command("identify", "{\"userId\":\"u1\",\"profile\":{\"name\":\"Ann\"},\"data\":{\"tier\":2}}"), ChatTestSupport.lastJs(wv))
        JalvoriaChat.identify("u1", null, JSONObject().put("plan", "pro"))
        assertEquals(command("identify", "{\"userId\":\"u1\",\"profile\":{\"name\":\"Ann\"},\"data\":{\"tier\":2,\"plan\":\"pro\"}}"), ChatTestSupport.lastJs(wv))

        val config = JalvoriaChatConfig("ch1")
        val pooled = JalvoriaChatView(JalvoriaChatViewPool.wrapContext(host)).also { it.load(config) }
        assertTrue(JalvoriaChatViewPool.put(pooled, config))
        JalvoriaChat.identify("u1")
        assertTrue(pooled.isPoolable)
        JalvoriaChat.identify("u2")
        assertFalse(pooled.isPoolable)
        assertEquals(command("identify", "{\"userId\":\"u2\"}"), ChatTestSupport.lastJs(wv))
    }

    @Test
    fun resetIsCarriedByEachLoadUntilThePageConfirms() {
        val view = open()
        val wv = view.webView!!
        ChatTestSupport.event(wv, "ready")
        JalvoriaChat.identify("u1")
        JalvoriaChat.reset()
        assertNull(JalvoriaChat.currentUserId)
        assertEquals(command("reset", "{}"), ChatTestSupport.lastJs(wv))
        view.reload()
        assertTrue(pageContext(wv).getBoolean("identityReset"))
        // A chat that becomes ready while the flag stands is told again, and identify does not follow.
        ChatTestSupport.event(wv, "ready")
        assertEquals(command("reset", "{}"), ChatTestSupport.lastJs(wv))
        ChatTestSupport.event(wv, "user-reset")
        assertEquals("onUserReset", recorder.calls.last())
        view.reload()
        assertFalse(pageContext(wv).has("identityReset"))
    }

    @Test
    fun routingActionsAndPresendReachReadyChatAtOnce() {
        val wv = open().webView!!
        JalvoriaChat.registerAction(JSONObject().put("label", "no id"))
        JalvoriaChat.presend(JSONObject().put("text", "hi"))
        ChatTestSupport.event(wv, "ready")
        // replayed on ready: presend comes last and only once
        assertEquals(command("setPresend", "{\"presend\":{\"text\":\"hi\"}}"), ChatTestSupport.lastJs(wv))
        JalvoriaChat.setRouting(JalvoriaRouting("vip"))
        assertEquals(command("setRouting", "{\"routing\":{\"skillGroup\":\"vip\"}}"), ChatTestSupport.lastJs(wv))
        JalvoriaChat.registerAction(JSONObject().put("id", "a").put("label", "Buy"))
        assertEquals(command("registerAction", "{\"id\":\"a\",\"label\":\"Buy\"}"), ChatTestSupport.lastJs(wv))
        JalvoriaChat.unregisterAction("a")
        assertEquals(command("unregisterAction", "{\"id\":\"a\"}"), ChatTestSupport.lastJs(wv))
        JalvoriaChat.presend(JSONObject().put("text", "again"))
        assertEquals(command("setPresend", "{\"presend\":{\"text\":\"again\"}}"), ChatTestSupport.lastJs(wv))
        JalvoriaChat.setRouting(null)
    }

    @Test
    fun replayKeepsRoutingAndActionsButConsumesPresend() {
        val state = JalvoriaPendingShellState()
        val sent = mutableListOf<String>()
        val target = object : JalvoriaChatCommandTarget {
            override fun sendCommand(name: String, payload: JSONObject) { sent += "$name $payload" }
        }
        state.mergePresend(JSONObject().put("a", 1))
        state.registerAction(JSONObject().put("id", "x").put("v", 1))
        state.registerAction(JSONObject().put("id", "y"))
        state.registerAction(JSONObject().put("id", "x").put("v", 2))
        state.routing = JalvoriaRouting("g")
        state.mergePresend(JSONObject().put("b", 2))
        state.replay(target)
        state.replay(target)
        assertEquals(listOf("setRouting {\"routing\":{\"skillGroup\":\"g\"}}", "registerAction {\"id\":\"x\",\"v\":2}",
            "registerAction {\"id\":\"y\"}", "setPresend {\"presend\":{\"a\":1,\"b\":2}}",
            "setRouting {\"routing\":{\"skillGroup\":\"g\"}}", "registerAction {\"id\":\"x\",\"v\":2}", "registerAction {\"id\":\"y\"}"), sent)
    }

    @Test
    fun anonymousIdIsKeptPerScopeAndMirroredOnNextLoad() {
        val view = open(JalvoriaChatConfig("ch1").apply { anonymousIdScope = "shop"; deviceId = "dev" })
        val wv = view.webView!!
        assertEquals("dev", pageContext(wv).getString("anonymousId"))
        ChatTestSupport.event(wv, "anonymous-id", JSONObject().put("anonymousId", "anon-7"))
        assertEquals("onAnonymousIdChanged:anon-7", recorder.calls.last())
        view.reload()
        assertEquals("anon-7", pageContext(wv).getString("anonymousId"))
        assertEquals("anon-7", JalvoriaAnonymousIdStore(host, "shop").read())
        assertNull(JalvoriaAnonymousIdStore(host, null).read())
        assertNull(JalvoriaAnonymousIdStore(host, "other").read())
    }
}
