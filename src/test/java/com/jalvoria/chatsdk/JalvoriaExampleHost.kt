package com.jalvoria.chatsdk

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.lang.reflect.Proxy

/**
 * The start: a small host app, run by Robolectric (not part of the test suite). It opens the chat
 * full screen for the channel given as -Dchannel=..., plays the page's `ready` and `header` events
 * through the bridge object, prints each listener callback and the loaded URL, and saves a PNG of
 * the window to target/jalvoria-start.png. With -DapiBase=... (the unread stub, see README) the
 * page's `ready` points the SDK at it, and after the chat closes unread tracking polls it.
 *
 *   mvn -q test -Dtest=JalvoriaExampleHost -Dchannel=demo-channel
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class JalvoriaExampleHost {
    @Test
    fun run() {
        val channel = System.getProperty("channel")?.takeIf { it.isNotBlank() } ?: "demo-channel"
        // Prints every callback the SDK makes, whatever its name.
        val listener = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(JalvoriaChatListener::class.java)) { _, m, args ->
            println("listener: ${m.name}(${args?.joinToString() ?: ""})")
            if (m.returnType == Boolean::class.javaPrimitiveType) false else null
        } as JalvoriaChatListener
        JalvoriaChat.setListener(listener)

        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        val apiBase = System.getProperty("apiBase")?.takeIf { it.isNotBlank() }
        val config = JalvoriaChatConfig(channel).apply {
            titleFollowsAgent = true
            errorReportingEnabled = false
            deviceId = "demo-visitor"
            unreadPollIntervalSeconds = 1
        }
        JalvoriaChat.open(host, config)
        val controller = Robolectric.buildActivity(JalvoriaChatActivity::class.java, shadowOf(host).nextStartedActivity).setup()
        val chat = controller.get()
        val view = ChatTestSupport.chatView(chat)
        val webView = view.webView!!
        println("loaded: ${shadowOf(webView).lastLoadedUrl}")

        ChatTestSupport.event(webView, "ready", apiBase?.let { JSONObject().put("apiBase", it) })
        ChatTestSupport.event(webView, "header", JSONObject().put("nickname", "Agent Mia").put("pending", false))
        shadowOf(Looper.getMainLooper()).idle()

        val root = chat.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val out = File("target/jalvoria-start.png")
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("saved: ${out.absolutePath} (${bitmap.width}x${bitmap.height})")

        if (apiBase == null) return
        chat.finish()
        controller.pause().stop().destroy()
        println("chat closed; unread tracking on, polling $apiBase")
        JalvoriaChat.setUnreadTracking(host, config, true)
        repeat(25) {
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))
        }
        JalvoriaChat.setUnreadTracking(host, config, false)
    }
}
