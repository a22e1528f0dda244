package com.jalvoria.chatsdk

import android.app.Activity
import android.os.Looper
import android.webkit.WebView
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.ConcurrentLinkedQueue

@RunWith(RobolectricTestRunner::class)
class JalvoriaUnreadTest {
    @Test
    fun prewarmLoadsThePrewarmPageForTheLoadersOrigin() {
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        JalvoriaChat.prewarm(host, JalvoriaChatConfig("ch1").apply { loaderUrl = "https://cdn.example:8443/sdk/link.js" })
        val wv = JalvoriaPrewarm::class.java.getDeclaredField("downloader").apply { isAccessible = true }.get(null) as WebView
        val page = shadowOf(wv).lastLoadDataWithBaseURL
        assertEquals("https://cdn.example:8443", page.baseUrl)
        assertTrue(page.data.contains("fetch('https://sdkapi.chatvendor.example/sdk/config/ch1')"))
        JalvoriaPrewarm.stop()
    }

    @Test
    fun pollerReportsChangedCountsSkipsFailuresAndStopsWhileAChatIsOpenOrTrackingIsOff() {
        val answers = ConcurrentLinkedQueue(listOf("2", "2", "oops", "5", "6", "7"))
        val asked = ConcurrentLinkedQueue<String>()
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { ex ->
                asked += ex.requestURI.toString()
                val count = answers.poll()
                val body = "{\"count\":$count}".toByteArray()
                ex.sendResponseHeaders(if (count == "oops") 500 else 200, body.size.toLong())
                ex.responseBody.use { it.write(body) }
            }
            start()
        }
        val recorder = ChatTestSupport.Recorder()
        val host = ChatTestSupport.reset(recorder)
        JalvoriaChat.reset() // no identified user: the visitor is the device id
        val config = JalvoriaChatConfig("ch1").apply { deviceId = "v 1"; unreadPollIntervalSeconds = 2 }
        JalvoriaRuntimeCache(host).apiBase = "http://127.0.0.1:${server.address.port}"
        // Each tick moves the clock by just under the 2 s interval, so one poll falls in each.
        fun tick(polls: Int) {
            val before = asked.size
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1999))
            repeat(100) { if (asked.size < before + polls) Thread.sleep(20) }
            repeat(5) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle() }
            assertEquals(before + polls, asked.size)
        }
        JalvoriaChat.setUnreadTracking(host, config, true)
        repeat(4) { tick(1) }
        assertEquals("/sdk/unread/ch1?visitor=v%201", asked.first())
        assertEquals(listOf("onUnreadChanged:2", "onUnreadChanged:5"), recorder.calls)
        // An open chat stops the polls (its page reports the badge); closing it resumes them.
        val chat = ChatTestSupport.open(host, config)
        tick(0)
        chat.pause().stop()
        tick(1)
        JalvoriaChat.setUnreadTracking(host, config, false)
        tick(0)
        assertEquals("onUnreadChanged:6", recorder.calls.last())
        server.stop(0)
    }
}
