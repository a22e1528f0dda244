/*
 * Routes camera and microphone access requests from a WebView page and from a page-side gate to
 * Android runtime permissions. Both entry points first check which permissions are already held
 * and answer at once when none are missing. Otherwise they show a rationale through
 * showRationaleThen before asking the host launcher. A WebView request is parked in
 * pendingWebPermission until the launcher callback calls resolveWebPermission, while gate requests
 * are tracked in pendingGate by requestId and answered through Deps.sendGateResult. dispose denies
 * any parked WebView request and clears the gate list.
 */
package com.jalvoria.chatsdk

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.util.Log
import android.webkit.PermissionRequest
import androidx.core.content.ContextCompat

internal class JalvoriaWebPermissionBridge(
        private val context: Context,
        private val deps: Deps,
) {
    /** 宿主提供:权限说明文案、说明接管展示、gate 结果回传与当前 launcher。 */
    interface Deps {
        fun showRationaleTakeover(kind: String, cb: JalvoriaPermissionRationaleCallback): Boolean
        /**
         * Callers treat a null launcher the same as a launch that was not sent, and deny the
         * request.
         */
        fun launcher(): JalvoriaSystemLauncher?
        fun sendGateResult(requestId: String, granted: Boolean)
        fun rationaleText(): Map<String, String>
    }

    /** 等系统权限结果回来后再 grant/deny 的 WebView [PermissionRequest]。 */
    private var pendingWebPermission: PermissionRequest? = null
    /**
     * An entry is added just before a launch and removed by requestId when the launch fails or its
     * callback arrives; removeAll drops every entry with that requestId.
     */
    private val pendingGate = mutableListOf<Pair<String, String>>() // requestId to permission

    fun onWebPermissionRequest(request: PermissionRequest?) {
        // A null request is ignored, so nothing is granted or denied.
        request ?: return
        warnIfAudioSettingsMissing(request.resources)
        // Resources with no runtime permission are dropped here; e.g. a request for audio and
        // video while only CAMERA is held yields needed = [RECORD_AUDIO].
        val needed = request.resources.mapNotNull { webResourceToPermission(it) }
                .filter {
                    ContextCompat.checkSelfPermission(context, it) !=
                            PackageManager.PERMISSION_GRANTED
                }
        // This list is also empty when the page asks only for unmapped resources, which are then
        // granted directly.
        if (needed.isEmpty()) {
            request.grant(request.resources)
            return
        }
        val activity = context.findActivityOrReport("getUserMedia 权限申请")
        // Without an Activity no rationale or system dialog can be shown, so the page request is
        // denied.
        if (activity == null) {
            request.deny()
            return
        }
        // When both permissions are missing, the microphone rationale is shown, yet the launch
        // still asks for every permission in needed.
        val rationaleKind =
                if (needed.contains(Manifest.permission.RECORD_AUDIO)) "microphone" else "camera"
        showRationaleThen(
                activity,
                rationaleKind,
                {
                    // Stored before the launch because the result callback reads this field; a
                    // second page request made while one is pending denies the earlier one, and
                    // each callback resolves only its own request.
                    pendingWebPermission?.deny()
                    pendingWebPermission = request
                    val sent =
                            deps.launcher()?.requestPermissions(
                                    needed.toTypedArray(),
                                    { granted ->
                                        if (pendingWebPermission === request) resolveWebPermission(granted)
                                    }
                            )
                                    ?: false
                    // This covers both a null launcher and a launcher that returns false; clearing
                    // the field first means a late callback no longer passes its identity check.
                    if (!sent) {
                        JalvoriaErrorReporter.report(
                                "permission",
                                "getUserMedia 权限申请发起失败",
                                null
                        )
                        pendingWebPermission = null
                        request.deny()
                    }
                },
                { request.deny() }
        )
    }

    fun onGateRequest(requestId: String, kind: String) {
        val permission =
                when (kind) {
                    "camera" -> Manifest.permission.CAMERA
                    "microphone" -> Manifest.permission.RECORD_AUDIO
                    else -> null
                }
        if (permission == null) {
            // Kinds other than camera and microphone need no runtime permission here, so they pass
            // the gate as granted.
            deps.sendGateResult(requestId, true)
            return
        }
        if (ContextCompat.checkSelfPermission(context, permission) ==
                        PackageManager.PERMISSION_GRANTED
        ) {
            deps.sendGateResult(requestId, true)
            return
        }
        val activity = context.findActivityOrReport("H5 权限门 kind=$kind")
        if (activity == null) {
            // Without an Activity the gate is reported as not granted rather than left unanswered.
            deps.sendGateResult(requestId, false)
            return
        }
        showRationaleThen(
                activity,
                kind,
                {
                    pendingGate += requestId to permission
                    val sent =
                            deps.launcher()?.requestPermissions(
                                    arrayOf(permission),
                                    { granted ->
                                        pendingGate.removeAll { it.first == requestId }
                                        // The gate counts as granted only if this exact permission
                                        // is in the returned set.
                                        deps.sendGateResult(requestId, permission in granted)
                                    }
                            )
                                    ?: false
                    if (!sent) {
                        JalvoriaErrorReporter.report(
                                "permission",
                                "权限门申请发起失败 kind=$kind",
                                null
                        )
                        pendingGate.removeAll { it.first == requestId }
                        deps.sendGateResult(requestId, false)
                    }
                },
                { deps.sendGateResult(requestId, false) }
        )
    }

    /**
     * 按已授权的权限集合处理 pendingWebPermission:不需要权限的 resource 与已授权(此次或
     * 之前)的一并 grant,一个都没有则 deny。
     */
    internal fun resolveWebPermission(granted: Set<String>) {
        // Returns early when nothing is parked, e.g. after dispose or after a failed launch.
        val request = pendingWebPermission ?: return
        pendingWebPermission = null
        val grantedResources =
                request.resources.filter {
                    // Unmapped resources are always kept, so they are granted whenever any
                    // resource survives.
                    val perm = webResourceToPermission(it) ?: return@filter true
                    // The live check also accepts permissions held from earlier; e.g. for audio
                    // plus video with CAMERA already held, if the user refuses RECORD_AUDIO, only
                    // the video resource is granted.
                    perm in granted ||
                            ContextCompat.checkSelfPermission(context, perm) ==
                                    PackageManager.PERMISSION_GRANTED
                }
        // The grant may cover only some of the resources; the request is denied only when none
        // survive.
        if (grantedResources.isNotEmpty()) request.grant(grantedResources.toTypedArray())
        else request.deny()
    }

    /** 有等待中的 WebView 权限请求就 deny,清 pending 队列。 */
    fun dispose() {
        pendingWebPermission?.deny()
        pendingWebPermission = null
        pendingGate.clear()
    }

    // 先展示权限说明:确认后走 onProceed,取消走 onCancel。
    private fun showRationaleThen(
            activity: Activity,
            kind: String,
            onProceed: () -> Unit,
            onCancel: () -> Unit,
    ) {
        JalvoriaPermissionRationale.show(
                activity,
                kind,
                deps.rationaleText(),
                { k, cb -> deps.showRationaleTakeover(k, cb) },
                object : JalvoriaPermissionRationaleCallback {
                    override fun proceed() {
                        onProceed.invoke()
                    }

                    override fun cancel() {
                        onCancel.invoke()
                    }
                }
        )
    }

    /**
     * Only audio and video capture map to runtime permissions; any other WebView resource returns
     * null and is handled as needing none.
     */
    private fun webResourceToPermission(resource: String): String? = when (resource) {
        PermissionRequest.RESOURCE_AUDIO_CAPTURE -> Manifest.permission.RECORD_AUDIO
        PermissionRequest.RESOURCE_VIDEO_CAPTURE -> Manifest.permission.CAMERA
        else -> null
    }

    companion object {
        const val AUDIO_SETTINGS_MISSING_HINT =
                "语音消息无法录音:宿主 AndroidManifest 缺少 <uses-permission android:name=\"android.permission.MODIFY_AUDIO_SETTINGS\" />。它必须与 RECORD_AUDIO 成对声明,否则 WebView 拿不到录音设备(网页侧报 NotReadableError,界面提示「麦克风被占用」,重试与重启 App 均无效)。它是普通权限,不弹窗。"

        /**
         * This flag lives in the companion, so it is shared by all bridge instances in the
         * process; once any instance sets it, later requests skip the check.
         */
        @Volatile
        private var audioSettingsWarned = false

        /**
         * Returns true only when the page asks for audio capture and MODIFY_AUDIO_SETTINGS is not
         * held; e.g. declared = false with only video capture returns false.
         */
        fun audioSettingsMissing(resources: Array<String>, declared: Boolean): Boolean =
                !declared && PermissionRequest.RESOURCE_AUDIO_CAPTURE in resources
    }

    /**
     * MODIFY_AUDIO_SETTINGS 是普通权限,只能由宿主在 manifest 里声明;未声明而网页请求录音时,
     * 只记一次错误日志并上报。
     */
    private fun warnIfAudioSettingsMissing(resources: Array<String>) {
        if (audioSettingsWarned) return
        val declared =
                ContextCompat.checkSelfPermission(
                        context,
                        Manifest.permission.MODIFY_AUDIO_SETTINGS
                ) == PackageManager.PERMISSION_GRANTED
        // Requests without audio capture return here without setting the flag, so a later audio
        // request is still checked.
        if (!audioSettingsMissing(resources, declared)) return
        audioSettingsWarned = true
        Log.e("JalvoriaChat", AUDIO_SETTINGS_MISSING_HINT)
        JalvoriaErrorReporter.report(
                "permission",
                "宿主未声明 MODIFY_AUDIO_SETTINGS,语音录制必败",
                null
        )
    }
}
