package com.jalvoria.chatsdk

import android.app.Activity
import android.os.Bundle
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The rules the chat jobs rest on: the config's trip through intents, the page URL and the pool. */
@RunWith(RobolectricTestRunner::class)
class JalvoriaChatRulesTest {
    @Test
    fun configSurvivesTheIntentAndNeedsAChannel() {
        val c = JalvoriaChatConfig("ch1").apply {
            title = "T"; titleFollowsAgent = true; sheetHeightRatio = 0.5f; modernInsets = false
            deviceId = "d"; anonymousIdScope = "s"; errorReportingEnabled = false; unreadPollIntervalSeconds = 5
            extraQuery["lang"] = "zh-CN"; permissionRationaleText["camera"] = "cam"
            routing = JalvoriaRouting("g", null, "fg")
        }
        val back = JalvoriaChatConfig.readFrom(Bundle().also { c.writeTo(it) })!!
        assertEquals(listOf("ch1", "T", true, 0.5f, false, "d", "s", false, 5L, "zh-CN", "cam", "g", null, "fg"),
            listOf(back.channelId, back.title, back.titleFollowsAgent, back.sheetHeightRatio, back.modernInsets,
                back.deviceId, back.anonymousIdScope, back.errorReportingEnabled, back.unreadPollIntervalSeconds,
                back.extraQuery["lang"], back.permissionRationaleText["camera"], back.routing!!.skillGroup,
                back.routing!!.fallback, back.routing!!.fallbackGroup))
        assertNull(JalvoriaChatConfig.readFrom(Bundle()))
        // A chat started without a channel finishes at once.
        val chat = Robolectric.buildActivity(JalvoriaChatActivity::class.java).setup().get()
        assertTrue(chat.isFinishing)
    }

    @Test
    fun pageUrlLetsExtraQueryOverrideRoutingAndHeaderDefaults() {
        val c = JalvoriaChatConfig("a b").apply { routing = JalvoriaRouting("vip", "queue") }
        assertEquals("https://appassets.androidplatform.net/jalvoria/index.html?c=a%20b&sg=vip&fb=queue&hh=1", JalvoriaPageLoad.skeletonUrl(c))
        c.extraQuery["sg"] = "x"; c.extraQuery["hideHeader"] = "0"
        assertEquals("https://appassets.androidplatform.net/jalvoria/index.html?c=a%20b&sg=x&hideHeader=0", JalvoriaPageLoad.skeletonUrl(c))
    }

    @Test
    fun poolKeepsOneViewPerSignatureWithinItsTtl() {
        JalvoriaErrorReporter.isEnabled = false
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val config = JalvoriaChatConfig("ch1").apply { errorReportingEnabled = false }
        fun loaded() = JalvoriaChatView(JalvoriaChatViewPool.wrapContext(activity)).also { it.load(config) }
        // Only views made on wrapContext, and still loaded, can be pooled.
        assertFalse(JalvoriaChatViewPool.put(JalvoriaChatView(activity).also { it.load(config) }, config))
        assertFalse(JalvoriaChatViewPool.put(JalvoriaChatView(JalvoriaChatViewPool.wrapContext(activity)), config))
        val a = loaded()
        val b = loaded()
        assertTrue(JalvoriaChatViewPool.put(a, config))
        assertTrue(JalvoriaChatViewPool.put(b, config))
        assertNull(a.webView)
        assertSame(b, JalvoriaChatViewPool.take(activity, config))
        assertNull(JalvoriaChatViewPool.take(activity, config))
        // Past five minutes the pooled view is dropped.
        JalvoriaChatViewPool.put(b, config)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(6))
        assertNull(JalvoriaChatViewPool.take(activity, config))
        assertNull(b.webView)
    }
}
