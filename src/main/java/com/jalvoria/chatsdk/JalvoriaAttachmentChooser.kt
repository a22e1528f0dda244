/*
 * Answers a WebView file-chooser request by launching a system intent and passing the chosen URIs
 * back through the WebView's callback. show stores the callback and builds a camera-capture or
 * photo-picker intent when the accept types allow. Otherwise it falls back to the intent the
 * params create. finish turns the result into URIs and prefers the capture file URI when the
 * camera returned no data. Only one callback is held at a time, and a replaced, failed or disposed
 * request is answered with null.
 */
package com.jalvoria.chatsdk

import android.Manifest
import android.app.Activity.RESULT_OK
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import java.io.File

class JalvoriaAttachmentChooser(
    private val context: Context,
    private val launcher: () -> JalvoriaSystemLauncher?,
) {
    private var pendingCallback: ValueCallback<Array<Uri>>? = null

    private var captureOutputUri: Uri? = null

    fun show(
        callback: ValueCallback<Array<Uri>>?,
        params: WebChromeClient.FileChooserParams?,
    ): Boolean {
        // A chooser that is still waiting is answered with null before it is replaced, so the
        // WebView is not left waiting on it.
        pendingCallback?.onReceiveValue(null)
        pendingCallback = callback
        captureOutputUri = null

        val intent = buildIntent(params) ?: params?.createIntent()
        if (intent == null) return false

        val launched = launcher()?.launchForResult(intent) { code, data ->
            finish(code, data)
        } ?: false
        if (launched) return true

        JalvoriaErrorReporter.report(
            "attachment",
            "文件选择器发起失败(无 Activity / 无应用可处理)",
            null,
        )
        pendingCallback = null
        captureOutputUri = null
        callback?.onReceiveValue(null)
        // Returning true tells the WebView that this code handles the callback, which has just
        // been answered with null.
        return true
    }

    private fun finish(code: Int, data: Intent?) {
        // A successful capture returns no data; the result is at the pre-set output URI.
        val captureUri = captureOutputUri?.takeIf { code == RESULT_OK && data?.data == null }
        pendingCallback?.onReceiveValue(
            captureUri?.let { arrayOf(it) } ?: WebChromeClient.FileChooserParams.parseResult(code, data),
        )
        pendingCallback = null
        captureOutputUri = null
    }

    fun dispose() {
        pendingCallback?.onReceiveValue(null)
        pendingCallback = null
        captureOutputUri = null
    }

    private fun buildIntent(params: WebChromeClient.FileChooserParams?): Intent? {
        params ?: return null
        val accept = params.acceptTypes?.filterNotNull()?.joinToString(",") ?: ""
        val wantsImage = accept.contains("image")
        val wantsVideo = accept.contains("video")

        if (params.isCaptureEnabled && (wantsImage || wantsVideo)) {
            val hasCameraPermission = runCatching {
                context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_PERMISSIONS)
                    .requestedPermissions?.contains(Manifest.permission.CAMERA) == true
            }.getOrDefault(false)
            val cameraGranted = ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) ==
                PackageManager.PERMISSION_GRANTED
            // When the manifest requests CAMERA but it is not granted, returning null makes show
            // fall back to the params' own intent instead of a capture intent.
            if (hasCameraPermission && !cameraGranted) return null
            // Video-only capture sets no output URI, so captureOutputUri stays null and finish
            // parses the returned data instead.
            return if (wantsVideo && !wantsImage) {
                Intent(MediaStore.ACTION_VIDEO_CAPTURE)
            } else {
                val dir = File(context.cacheDir, "jalvoria_capture").apply { mkdirs() }
                val file = File(dir, "capture_${System.currentTimeMillis()}.jpg")
                // Authority must match a FileProvider declared as "<package>.jalvoria.capture", or
                // getUriForFile throws.
                val uri = FileProvider.getUriForFile(context, "${context.packageName}.jalvoria.capture", file)
                captureOutputUri = uri
                Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                    .putExtra(MediaStore.EXTRA_OUTPUT, uri)
                    .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
        }

        if (!wantsImage && !wantsVideo) return null
        // The photo picker action needs API 33; below that, null lets show use the params' intent.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return null
        return Intent(MediaStore.ACTION_PICK_IMAGES).apply {
            // When both image and video are accepted, no type is set.
            when {
                wantsVideo && !wantsImage -> type = "video/*"
                wantsImage && !wantsVideo -> type = "image/*"
            }
        }
    }
}
