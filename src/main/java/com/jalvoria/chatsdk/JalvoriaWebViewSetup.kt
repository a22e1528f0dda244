package com.jalvoria.chatsdk

import android.content.Context
import android.content.pm.ApplicationInfo
import android.os.Build
import android.webkit.WebSettings
import android.webkit.WebView

/**
 * 创建并配置聊天 WebView:debug 远程调试、settings、UA、禁暗化、JS bridge 注册、
 * 骨架页与混合内容。
 */
object JalvoriaWebViewSetup {
    class Prepared(val webView: WebView, val skeletonPage: JalvoriaSkeletonPage)

    fun create(
            context: Context,
            loaderUrl: String,
            contextScript: () -> String,
            bridgeReceiver: Any,
            skeletonScheme: () -> String? = { null },
    ): Prepared {
        // debuggable 包自动开启 WebView 远程调试;release 包不受影响。
        if ((context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            // This switch is process-wide for every WebView, not only the one built here.
            WebView.setWebContentsDebuggingEnabled(true)
        }
        val wv = WebView(context)
        wv.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            // Autoplay without a gesture lets voice messages and call audio start from script.
            mediaPlaybackRequiresUserGesture = false
            // UA 追加 Jalvoria-App 后缀,标识 SDK 模式。
            userAgentString = "$userAgentString ${JalvoriaBridgeConstants.USER_AGENT_TOKEN}"
            // 禁 WebView 暗色反转:API 29+ 关 forceDark,API 33+ 关 algorithmic darkening。
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                forceDark = WebSettings.FORCE_DARK_OFF
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // Both switches are needed because algorithmic darkening replaces forceDark on API
                // 33 and later, where the older setting has no effect.
                isAlgorithmicDarkeningAllowed = false
            }
        }
        // The object is exposed to every page loaded in this WebView under the name
        // JalvoriaAppBridge.
        wv.addJavascriptInterface(bridgeReceiver, JalvoriaBridgeConstants.ANDROID_INTERFACE)
        val skeletonPage = JalvoriaSkeletonPage(loaderUrl, skeletonScheme, contextScript)
        // http 加载页允许混合内容。
        if (loaderUrl.startsWith("http://")) {
            // Applied only to http loader URLs; https pages keep the default mixed-content policy.
            wv.settings.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
        }
        return Prepared(wv, skeletonPage)
    }
}
