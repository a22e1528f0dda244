package com.jalvoria.chatsdk

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAlertDialog

/** Robolectric has no WebView provider; this reads a chooser result as the platform's parseResult does. */
@Implements(WebChromeClient.FileChooserParams::class)
class ShadowFileChooserParams {
    companion object {
        @JvmStatic
        @Implementation
        fun parseResult(resultCode: Int, data: Intent?): Array<Uri>? =
            data?.data?.takeIf { resultCode == Activity.RESULT_OK }?.let { arrayOf(it) }
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowFileChooserParams::class])
class JalvoriaChatAttachmentTest {
    private val recorder = ChatTestSupport.Recorder()
    private lateinit var chat: JalvoriaChatActivity
    private lateinit var view: JalvoriaChatView
    private val picked = mutableListOf<List<Uri>?>()

    @Before
    fun setUp() {
        val host = ChatTestSupport.reset(recorder)
        chat = ChatTestSupport.open(host, JalvoriaChatConfig("ch1").apply { permissionRationaleText["camera"] = "Camera, please" }).get()
        view = ChatTestSupport.chatView(chat)
    }

    private fun choose(accept: String, capture: Boolean, on: JalvoriaChatView = view) = shadowOf(on.webView!!).webChromeClient.onShowFileChooser(
        on.webView, { picked += it?.toList() }, object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf(accept)
            override fun isCaptureEnabled() = capture
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType(accept)
        })

    private fun mediaRequest(granted: MutableList<String>, res: Array<String> = arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE)) = object : PermissionRequest() {
        override fun getOrigin() = Uri.parse("https://page")
        override fun getResources() = res
        override fun grant(resources: Array<String>) { granted += resources }
        override fun deny() { granted += "denied" }
    }

    private fun answerPermissions(vararg granted: Boolean) {
        val asked = shadowOf(chat).lastRequestedPermission
        assertEquals(JalvoriaBridgeConstants.REQUEST_CODE_PERMISSION, asked.requestCode)
        chat.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            granted.map { if (it) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED }.toIntArray())
    }

    @Test
    fun pickedOrCapturedFileReachesThePageAndCancelGivesNull() {
        assertTrue(choose("image/*", capture = true))
        val capture = shadowOf(chat).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.action)
        assertEquals(JalvoriaBridgeConstants.REQUEST_CODE_FILE_CHOOSER, capture.requestCode)
        val output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        assertEquals("com.jalvoria.chatsdk.jalvoria.capture", output.authority)
        shadowOf(chat).receiveResult(capture.intent, Activity.RESULT_OK, null)
        assertEquals(listOf(output), picked.single())

        choose("video/*", capture = false)
        val pick = shadowOf(chat).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_PICK_IMAGES, pick.intent.action)
        shadowOf(chat).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("content://media/1")))
        choose("application/pdf", capture = false)
        shadowOf(chat).receiveResult(shadowOf(chat).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertEquals(listOf(listOf(Uri.parse("content://media/1")), null), picked.drop(1))
        // A chooser still open when the chat goes is answered with null.
        choose("image/*", capture = false)
        view.destroy()
        assertEquals(null, picked.last())
        assertEquals(4, picked.size)
    }

    @Test
    fun getUserMediaShowsRationaleThenAsksTheSystem() {
        val granted = mutableListOf<String>()
        val webChrome = shadowOf(view.webView!!).webChromeClient
        webChrome.onPermissionRequest(mediaRequest(granted))
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Camera, please", shadowOf(dialog).message.toString())
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(Manifest.permission.CAMERA, shadowOf(chat).lastRequestedPermission.requestedPermissions.single())
        answerPermissions(true)
        assertEquals(listOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE), granted)
        // denied by the system, then cancelled at the rationale
        webChrome.onPermissionRequest(mediaRequest(granted))
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        answerPermissions(false)
        webChrome.onPermissionRequest(mediaRequest(granted))
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE, "denied", "denied"), granted)
        // microphone already granted: only the camera is asked, and its refusal keeps audio
        shadowOf(chat.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        webChrome.onPermissionRequest(mediaRequest(granted, arrayOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE, PermissionRequest.RESOURCE_VIDEO_CAPTURE)))
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(Manifest.permission.CAMERA, shadowOf(chat).lastRequestedPermission.requestedPermissions.single())
        answerPermissions(false)
        assertEquals(PermissionRequest.RESOURCE_AUDIO_CAPTURE, granted.last())
    }

    @Test
    fun permissionGateAnswersThePageThroughTheHostsRationale() {
        val wv = view.webView!!
        ChatTestSupport.event(wv, "ready")
        var rationale: JalvoriaPermissionRationaleCallback? = null
        JalvoriaChat.setListener(object : JalvoriaChatListener {
            override fun onShowPermissionRationale(kind: String, callback: JalvoriaPermissionRationaleCallback): Boolean {
                rationale = callback
                return true
            }
        })
        view.listener = JalvoriaChat.getListener()
        ChatTestSupport.event(wv, "permission-gate", JSONObject().put("requestId", "r1").put("kind", "microphone"))
        rationale!!.proceed()
        answerPermissions(false)
        assertEquals(ChatTestSupport.command("permissionGateResult", "{\"requestId\":\"r1\",\"granted\":false}"), ChatTestSupport.lastJs(wv))
        ChatTestSupport.event(wv, "permission-gate", JSONObject().put("requestId", "r2").put("kind", "location"))
        assertEquals(ChatTestSupport.command("permissionGateResult", "{\"requestId\":\"r2\",\"granted\":true}"), ChatTestSupport.lastJs(wv))
    }

    @Test
    fun withoutLauncherRequestsAreAnsweredAtOnce() {
        val bare = JalvoriaChatView(chat).also { it.load(JalvoriaChatConfig("ch2").apply { errorReportingEnabled = false }) }
        assertTrue(choose("image/*", capture = false, on = bare))
        assertEquals(listOf<List<Uri>?>(null), picked)
    }
}
