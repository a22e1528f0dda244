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
 * the window to target/jalvoria-start.png.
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
        JalvoriaChat.open(host, JalvoriaChatConfig(channel).apply {
            titleFollowsAgent = true
            errorReportingEnabled = false
        })
        val chat = Robolectric.buildActivity(JalvoriaChatActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()
        val view = ChatTestSupport.chatView(chat)
        val webView = view.webView!!
        println("loaded: ${shadowOf(webView).lastLoadedUrl}")

        ChatTestSupport.event(webView, "ready")
        ChatTestSupport.event(webView, "header", JSONObject().put("nickname", "Agent Mia").put("pending", false))
        shadowOf(Looper.getMainLooper()).idle()

        val root = chat.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val out = File("target/jalvoria-start.png")
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("saved: ${out.absolutePath} (${bitmap.width}x${bitmap.height})")
    }
}
