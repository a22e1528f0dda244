package com.jalvoria.chatsdk

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.view.ContextThemeWrapper
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.ActivityOptionsCompat

/**
 * 全屏聊天的承载 Activity(由 [JalvoriaChat.open] 启动)。
 *
 * config 经 intent extras 传入;View 优先从 [JalvoriaChatViewPool] 取,退场时交回池中。
 */
open class JalvoriaChatActivity : Activity() {

    private var chatView: JalvoriaChatView? = null
    private var config: JalvoriaChatConfig? = null
    private var backNav: JalvoriaBackNav? = null

    /** 聊天 View 的系统能力:选文件 / 拍照走 startActivityForResult,权限走 requestPermissions。 */
    private val launcher = FragmentLauncher(
        PlatformLauncher(ActivityResultContracts.StartActivityForResult()) {
            startActivityForResult(it, JalvoriaBridgeConstants.REQUEST_CODE_FILE_CHOOSER)
        },
        PlatformLauncher(ActivityResultContracts.RequestMultiplePermissions()) {
            requestPermissions(it, JalvoriaBridgeConstants.REQUEST_CODE_PERMISSION)
        },
    )

    /** 原生 chrome(header、sheet)用的 context:按 config.colorScheme 取明暗主题。 */
    protected val chromeContext: Context by lazy {
        val dark = when (config?.colorScheme) {
            "dark" -> true
            "light" -> false
            else -> isDark(this)
        }
        val night = if (dark) Configuration.UI_MODE_NIGHT_YES else Configuration.UI_MODE_NIGHT_NO
        ContextThemeWrapper(
            this,
            if (dark) android.R.style.Theme_Material_NoActionBar else android.R.style.Theme_Material_Light_NoActionBar,
        ).apply {
            applyOverrideConfiguration(Configuration(this@JalvoriaChatActivity.resources.configuration).apply {
                uiMode = (uiMode and Configuration.UI_MODE_NIGHT_MASK.inv()) or night
            })
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val cfg = JalvoriaChatConfig.readFrom(intent.extras) ?: run {
            JalvoriaErrorReporter.report("load", "JalvoriaChatActivity started without channelId", null)
            finish()
            return
        }
        config = cfg
        val view = JalvoriaChatViewPool.take(this, cfg)
            ?: JalvoriaChatView(JalvoriaChatViewPool.wrapContext(this)).also { it.load(cfg) }
        view.listener = JalvoriaChat.getListener()
        view.onCloseRequested = { leave() }
        view.setSystemLauncher(launcher)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Back goes to the page's history while it has one, then the chat leaves.
            val nav = JalvoriaBackNav(this) { view.handleBackPressed() || run { leave(); true } }
            backNav = nav
            view.setOnCanGoBackChanged { nav.sync(it) }
            nav.sync(view.webView?.canGoBack() == true)
        }
        chatView = view
        setContentView(wrapContent(view, cfg))
    }

    /** 是否为 sheet 形态。 */
    open fun isSheet(): Boolean = false

    /** 把聊天 View 包进原生外框;默认是带返回键的 header 在上、View 在下。 */
    protected open fun wrapContent(view: JalvoriaChatView, config: JalvoriaChatConfig): View {
        val header = JalvoriaHeaderBar.create(chromeContext, config) { leave() }
        bindTitleFollowsAgent(view, config) { header.setTitle(it) }
        return LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(header.view)
            addView(view, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        }
    }

    /** config.titleFollowsAgent 时,标题跟随页面 header 的坐席昵称(无昵称时回到默认标题)。 */
    protected fun bindTitleFollowsAgent(view: JalvoriaChatView, config: JalvoriaChatConfig, setTitle: (String) -> Unit) {
        if (!config.titleFollowsAgent) return
        view.onHeaderIdentity = { identity ->
            setTitle(identity.nickname?.takeIf { it.isNotBlank() } ?: config.resolveTitle(this))
        }
    }

    /** 退出聊天。 */
    protected open fun leave() {
        finish()
    }

    @Deprecated("Deprecated in Java")
    @Suppress("DEPRECATION")
    override fun onBackPressed() {
        if (chatView?.handleBackPressed() != true) leave()
    }

    @Deprecated("Deprecated in Java")
    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == JalvoriaBridgeConstants.REQUEST_CODE_FILE_CHOOSER) launcher.onActivityResult(resultCode, data)
        else super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (requestCode != JalvoriaBridgeConstants.REQUEST_CODE_PERMISSION) return
        launcher.onPermissionResult(
            permissions.filterIndexed { i, _ -> grantResults.getOrNull(i) == PackageManager.PERMISSION_GRANTED }.toSet(),
        )
    }

    override fun onStart() {
        super.onStart()
        chatView?.onHostStart()
    }

    override fun onStop() {
        chatView?.onHostStop()
        super.onStop()
    }

    override fun onDestroy() {
        backNav?.detach()
        launcher.dispose()
        val view = chatView
        val cfg = config
        chatView = null
        if (view != null && cfg != null) {
            view.listener = null
            view.onCloseRequested = null
            view.onHeaderIdentity = null
            view.onCanGoBackChanged = null
            // A finishing chat offers its view to the pool; anything else destroys it.
            if (!(isFinishing && JalvoriaChatViewPool.put(view, cfg))) view.destroy()
        }
        super.onDestroy()
    }

    /** A launcher on the platform Activity's own request methods, for [FragmentLauncher]. */
    private class PlatformLauncher<I>(
        override val contract: ActivityResultContract<I, *>,
        private val start: (I) -> Unit,
    ) : ActivityResultLauncher<I>() {
        override fun launch(input: I, options: ActivityOptionsCompat?) = start(input)
        override fun unregister() = Unit
    }

    companion object {
        /** 当前 context 是否处于夜间模式。 */
        @JvmStatic
        fun isDark(context: Context): Boolean =
            (context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
    }
}
