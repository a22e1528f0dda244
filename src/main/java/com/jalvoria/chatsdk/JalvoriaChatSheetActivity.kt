package com.jalvoria.chatsdk

import android.graphics.Color
import android.os.Build
import android.view.View
import androidx.core.view.WindowCompat

/** 底部 sheet 形态的承载 Activity。 */
class JalvoriaChatSheetActivity : JalvoriaChatActivity() {
    override fun isSheet(): Boolean = true

    private fun useModernInsets(config: JalvoriaChatConfig) =
        config.modernInsets && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R

    /**
     * With config.modernInsets on API 30 and up the window draws edge to edge with transparent
     * system bars, so the view leaves inset handling to the host instead of applying it itself.
     * Otherwise the window keeps its system bars and the view keeps clear of them itself.
     */
    override fun wrapContent(view: JalvoriaChatView, config: JalvoriaChatConfig): View {
        val modernInsets = useModernInsets(config)
        if (modernInsets) {
            WindowCompat.setDecorFitsSystemWindows(window, false)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                window.isNavigationBarContrastEnforced = false
            }
            window.navigationBarColor = Color.TRANSPARENT
            window.statusBarColor = Color.TRANSPARENT
            view.hostOwnsInsets = true
        }
        val sheet = JalvoriaSheetContainer.create(
            this,
            config,
            view,
            { leave() },
            chromeContext,
            intent.getBooleanExtra("jalvoria.sheetChannelHeader", false),
            modernInsets,
        )
        bindTitleFollowsAgent(view, config) { sheet.setTitle(it) }
        return sheet.view
    }

    override fun leave() {
        // The exit animation is set right after finish so the sheet fades out rather than using
        // the default activity transition.
        finish()
        overridePendingTransition(0, android.R.anim.fade_out)
    }
}
