package com.jalvoria.chatsdk

import androidx.fragment.app.FragmentActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class JalvoriaChatFragmentTest {
    @Test
    fun embeddedFragmentLoadsAndBackUsesPageHistoryFirst() {
        JalvoriaErrorReporter.isEnabled = false
        val recorder = ChatTestSupport.Recorder()
        JalvoriaChat.setListener(recorder)
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val fragment = JalvoriaChatFragment.newInstance(JalvoriaChatConfig("ch9").apply { errorReportingEnabled = false })
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        val view = fragment.requireView() as JalvoriaChatView
        val wv = view.webView!!
        assertEquals("https://appassets.androidplatform.net/jalvoria/index.html?c=ch9&hh=1", shadowOf(wv).lastLoadedUrl)
        ChatTestSupport.event(wv, "ready")
        assertEquals(listOf("onReady"), recorder.calls)

        shadowOf(wv).setCanGoBack(true)
        shadowOf(wv).webViewClient.doUpdateVisitedHistory(wv, "https://x.org/2", false)
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(wv).goBackInvocations)
        assertFalse(activity.isFinishing)
        shadowOf(wv).setCanGoBack(false)
        shadowOf(wv).webViewClient.doUpdateVisitedHistory(wv, "https://x.org/1", false)
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(wv).goBackInvocations)
        assertTrue(activity.isFinishing)

        activity.supportFragmentManager.beginTransaction().remove(fragment).commitNow()
        assertTrue(shadowOf(wv).wasDestroyCalled())
    }
}
