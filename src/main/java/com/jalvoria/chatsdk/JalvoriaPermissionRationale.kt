/*
 * Explains a permission to the user before it is requested, then reports the user's choice through
 * the callback. It uses custom text, then default text, and goes straight to proceed when neither
 * exists.
 */
package com.jalvoria.chatsdk

import android.app.Activity
import android.app.AlertDialog

/**
 * 原生权限说明弹窗:经 callback 回调结论,不阻塞调用方。
 * 传入 takeover 且其返回 true 时由宿主接管展示,结论经同一 callback 回传。
 */
internal object JalvoriaPermissionRationale {
    private val DEFAULT_TEXT = mapOf(
        "microphone" to "发送语音消息需要使用麦克风权限,用于录制您的语音内容。",
        "camera" to "拍摄照片或视频发送给客服需要使用相机权限,仅在您主动选择拍摄时使用。",
    )

    fun show(
        activity: Activity,
        kind: String,
        customText: Map<String, String>,
        takeover: ((String, JalvoriaPermissionRationaleCallback) -> Boolean)?,
        callback: JalvoriaPermissionRationaleCallback,
    ) {
        // customText overrides DEFAULT_TEXT for the same kind, and a kind with no text in either
        // map skips the dialog and calls proceed at once.
        val text = customText[kind] ?: DEFAULT_TEXT[kind] ?: return callback.proceed()
        // takeover receives the kind but not the text, and if it returns false or null the
        // built-in dialog is shown.
        if (takeover?.invoke(kind, callback) == true) return
        AlertDialog.Builder(activity)
            .setTitle("权限使用说明")
            .setMessage(text)
            .setPositiveButton("继续") { _, _ -> callback.proceed() }
            .setNegativeButton("取消") { _, _ -> callback.cancel() }
            .setOnCancelListener { callback.cancel() }   // 返回键或点击外部关闭同样视为取消
            .show()
    }
}
