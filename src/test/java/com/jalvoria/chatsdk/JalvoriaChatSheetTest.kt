package com.jalvoria.chatsdk

import android.app.Activity
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class JalvoriaChatSheetTest {
    private lateinit var host: Activity

    @Before
    fun setUp() {
        host = ChatTestSupport.reset(null)
    }

    private fun openSheet(channelHeader: Boolean, modern: Boolean = true): JalvoriaChatSheetActivity {
        JalvoriaChat.openSheet(host, JalvoriaChatConfig("ch1").apply { title = "Support"; errorReportingEnabled = false; modernInsets = modern }, channelHeader)
        val intent = ChatTestSupport.nextStarted(host)
        assertEquals(channelHeader, intent.getBooleanExtra("jalvoria.sheetChannelHeader", !channelHeader))
        return ChatTestSupport.launch(JalvoriaChatSheetActivity::class.java, intent).get()
    }

    private fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

    private fun rootOf(sheet: Activity) = sheet.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup

    private fun panelOf(sheet: Activity) = rootOf(sheet).getChildAt(1) as LinearLayout

    private fun drag(target: View, dy: Float) {
        target.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10f, 300f, 0))
        target.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 10f, 300f + dy, 0))
        target.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 10f, 300f + dy, 0))
    }

    @Test
    fun sheetSlidesInAndCloseXDismissesThenLeaves() {
        val sheet = openSheet(channelHeader = false)
        settle()
        val panel = panelOf(sheet)
        val screen = sheet.resources.displayMetrics.heightPixels
        assertEquals((screen * 0.82f).toInt(), panel.layoutParams.height)
        assertEquals(0f, panel.translationY)
        // grabber row, native sheet header with its close X, then the chat view
        val header = panel.getChildAt(1) as ViewGroup
        assertTrue(panel.getChildAt(2) is JalvoriaChatView)
        val closeX = header.getChildAt(2)
        assertEquals("Close", closeX.contentDescription)
        closeX.performClick()
        assertFalse(sheet.isFinishing)
        settle()
        assertTrue(sheet.isFinishing)
    }

    @Test
    fun channelHeaderSheetHasNoNativeHeaderAndScrimTapDismisses() {
        val sheet = openSheet(channelHeader = true)
        settle()
        val panel = panelOf(sheet)
        assertEquals(1, panel.childCount)
        assertTrue((panel.getChildAt(0) as ViewGroup).getChildAt(0) is JalvoriaChatView)
        rootOf(sheet).getChildAt(0).performClick()
        settle()
        assertTrue(sheet.isFinishing)
    }

    @Test
    fun dragUpExpandsAndDragDownPastThresholdDismisses() {
        val sheet = openSheet(channelHeader = false)
        settle()
        val panel = panelOf(sheet)
        val grabZone = panel.getChildAt(0)
        val initial = panel.layoutParams.height
        drag(grabZone, -20f)
        settle()
        assertEquals(initial, panel.layoutParams.height)
        drag(grabZone, -400f)
        settle()
        assertTrue(panel.layoutParams.height > initial)
        drag(grabZone, 40f)
        settle()
        assertFalse(sheet.isFinishing)
        assertEquals(0f, panel.translationY)
        drag(grabZone, 400f)
        settle()
        assertTrue(sheet.isFinishing)
    }

    @Test
    fun keyboardLiftsPanelAndPageGetsInsetsOncePerChange() {
        val sheet = openSheet(channelHeader = true)
        settle()
        val view = ChatTestSupport.chatView(sheet)
        assertTrue(view.hostOwnsInsets)
        val wv = view.webView!!
        ChatTestSupport.event(wv, "ready")
        val root = rootOf(sheet)
        val density = sheet.resources.displayMetrics.density
        fun apply(nav: Int, ime: Int, to: View = root) {
            val insets = WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 0, 0, nav))
                .setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, ime))
                .build()
            ViewCompat.dispatchApplyWindowInsets(to, insets)
        }
        apply(nav = (20 * density).toInt(), ime = 0)
        assertEquals(ChatTestSupport.command("setInsets", "{\"top\":0,\"bottom\":20,\"keyboard\":0}"), ChatTestSupport.lastJs(wv))
        wv.evaluateJavascript("marker", null)
        apply(nav = (20 * density).toInt(), ime = 0)
        assertEquals("marker", ChatTestSupport.lastJs(wv))
        apply(nav = (20 * density).toInt(), ime = (300 * density).toInt())
        assertEquals(-(280 * density).toInt().toFloat(), panelOf(sheet).translationY, 2f)
        assertTrue(ChatTestSupport.lastJs(wv)!!.contains("{\"top\":0,\"bottom\":0,\"keyboard\":300}"))
        // With modernInsets off the view keeps clear of the bars itself: no keyboard lift, no setInsets.
        val plain = openSheet(channelHeader = true, modern = false)
        settle()
        val plainView = ChatTestSupport.chatView(plain)
        assertFalse(plainView.hostOwnsInsets)
        ChatTestSupport.event(plainView.webView!!, "ready")
        apply(nav = 20, ime = 300, to = rootOf(plain))
        assertEquals(20, plainView.paddingBottom)
        assertEquals(0f, panelOf(plain).translationY)
        assertFalse(ChatTestSupport.lastJs(plainView.webView!!).orEmpty().contains("setInsets"))
    }
}
