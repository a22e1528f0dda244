package com.jalvoria.chatsdk

import android.app.Activity
import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import org.json.JSONObject
import kotlin.jvm.internal.Ref
import kotlin.math.roundToInt

/**
 * 底部 sheet 外框:遮罩 + 底部面板(抓手、sheet header、聊天 View)。
 *
 * 进场上滑;点 X、点遮罩、下拉过阈值都先播退场动画再 onLeave;上拉展开到全屏。
 * modernInsets 时键盘抬起面板,并经 `setInsets` 告诉页面 inset(变化时才发)。
 */
object JalvoriaSheetContainer {
    private const val SCRIM_COLOR = 0x66000000
    private const val GRABBER_LIGHT = 0xFFC7CCD4.toInt()
    private const val GRABBER_DARK = 0xFF5A6270.toInt()
    private const val GRABBER_TOP_DP = 8
    private const val CORNER_DP = 16
    private const val DRAG_THRESHOLD_DP = 64
    private const val ANIM_MS = 220L

    class Handle internal constructor(val view: View, private val header: JalvoriaHeaderBar.Handle?) {
        /** 渠道 header 模式下没有原生标题,调用无效果。 */
        fun setTitle(text: String) {
            header?.setTitle(text)
        }
    }

    /** 面板拖拽:下拉过阈值关闭,上拉过阈值展开到全屏,其余回弹到静止位置。 */
    class DragHandler internal constructor(
        private val panel: View,
        private val restOffset: () -> Float,
        private val onDismiss: () -> Unit,
        private val onExpand: () -> Unit,
        private val thresholdPx: Int,
    ) : View.OnTouchListener {
        /** 是否已上拉展开到全屏。 */
        var expanded = false
            private set
        private var downY = 0f

        override fun onTouch(v: View, event: MotionEvent): Boolean {
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    downY = event.rawY
                    panel.animate().cancel()
                }
                // Only a downward drag moves the panel; an upward one just arms the expansion.
                MotionEvent.ACTION_MOVE -> panel.translationY = restOffset() + (event.rawY - downY).coerceAtLeast(0f)
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    val dy = event.rawY - downY
                    if (dy > thresholdPx) {
                        onDismiss()
                        return true
                    }
                    if (dy < -thresholdPx && !expanded) {
                        expanded = true
                        onExpand()
                    }
                    panel.animate().translationY(restOffset()).setDuration(ANIM_MS).start()
                }
            }
            return true
        }
    }

    fun create(
        activity: Activity,
        config: JalvoriaChatConfig,
        view: JalvoriaChatView,
        onLeave: () -> Unit,
        chromeContext: Context,
        useChannelHeader: Boolean,
        modernInsets: Boolean,
    ): Handle {
        val density = activity.resources.displayMetrics.density
        fun dp(value: Int) = (value * density).toInt()
        val dark = JalvoriaChatActivity.isDark(chromeContext)
        val screenHeight = activity.resources.displayMetrics.heightPixels
        val initialHeight = (screenHeight * config.sheetHeightRatio).toInt()

        val root = FrameLayout(activity)
        val scrim = View(activity).apply {
            setBackgroundColor(SCRIM_COLOR)
            alpha = 0f
        }
        root.addView(scrim, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        val corner = dp(CORNER_DP).toFloat()
        val panel = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            background = GradientDrawable().apply {
                setColor(if (dark) JalvoriaHeaderBar.SURFACE_DARK else JalvoriaHeaderBar.SURFACE_LIGHT)
                cornerRadii = floatArrayOf(corner, corner, corner, corner, 0f, 0f, 0f, 0f)
            }
            clipToOutline = true
            // Starts below the screen; PanelAttachListener slides it in.
            translationY = initialHeight.toFloat()
        }
        root.addView(panel, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, initialHeight, Gravity.BOTTOM))

        // The header's close X is built before the dismiss animation exists, so it reads it through the ref.
        val dismissAnimated = Ref.ObjectRef<() -> Unit>()
        val onDismiss = BarDismissAction(dismissAnimated)
        val grabberBaseTop = dp(GRABBER_TOP_DP)
        val grabber = View(activity).apply {
            background = GradientDrawable().apply {
                setColor(if (dark) GRABBER_DARK else GRABBER_LIGHT)
                cornerRadius = dp(2).toFloat()
            }
        }
        val grabZone = FrameLayout(activity).apply {
            addView(grabber, FrameLayout.LayoutParams(dp(36), dp(4), Gravity.TOP or Gravity.CENTER_HORIZONTAL).apply {
                topMargin = grabberBaseTop
                bottomMargin = grabberBaseTop
            })
        }
        val header = if (useChannelHeader) null else JalvoriaHeaderBar.create(chromeContext, config, sheet = true, onLeave = onDismiss)
        if (header == null) {
            // The page draws its own header; the grabber floats over its top edge.
            val frame = FrameLayout(activity)
            frame.addView(view, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            frame.addView(grabZone, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP))
            panel.addView(frame, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        } else {
            panel.addView(grabZone, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            panel.addView(header.view)
            panel.addView(view, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        }

        val keyboardLift = Ref.FloatRef()
        val drag = DragHandler(panel, NegatedKeyboardLiftProvider(keyboardLift), onDismiss, RequestApplyInsetsAction(root), dp(DRAG_THRESHOLD_DP))
        grabZone.setOnTouchListener(drag)
        header?.view?.setOnTouchListener(drag)
        val expandedHeight = ExpandedHeightProvider(drag, screenHeight, initialHeight)

        var dismissing = false
        dismissAnimated.element = {
            if (!dismissing) {
                dismissing = true
                scrim.animate().alpha(0f).setDuration(ANIM_MS).start()
                panel.animate().translationY(panel.height.toFloat()).setDuration(ANIM_MS).withEndAction { onLeave() }.start()
            }
        }
        scrim.setOnClickListener { onDismiss() }
        root.addOnAttachStateChangeListener(PanelAttachListener(panel, scrim))

        val statusTop = Ref.IntRef()
        val navBottom = Ref.IntRef()
        val lastIme = Ref.IntRef()
        val kbDp = Ref.IntRef()
        val animatingIme = Ref.BooleanRef()
        val injected = Ref.ObjectRef<Triple<Int, Int, Int>?>()
        val onKeyboardLift = KeyboardLiftSetter(keyboardLift)
        ViewCompat.setOnApplyWindowInsetsListener(root) { _, insets ->
            // The panel never grows past the root, so its header stays on screen.
            val height = expandedHeight().let { if (root.height > 0) minOf(it, root.height) else it }
            val lp = panel.layoutParams
            if (lp.height != height) {
                lp.height = height
                panel.layoutParams = lp
            }
            if (modernInsets) {
                val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
                statusTop.element = bars.top
                navBottom.element = bars.bottom
                // While the keyboard animates, InsetsAnimationCallback drives the lift frame by frame.
                if (!animatingIme.element) applyKeyboardInsets(
                    lastIme, panel, statusTop, onKeyboardLift, view,
                    kbDp, density, navBottom, useChannelHeader, injected, grabber, grabberBaseTop,
                    imeBottom = insets.getInsets(WindowInsetsCompat.Type.ime()).bottom,
                )
            }
            insets
        }
        if (modernInsets) {
            ViewCompat.setWindowInsetsAnimationCallback(root, InsetsAnimationCallback(
                animatingIme, lastIme, panel, statusTop, onKeyboardLift, view,
                kbDp, density, navBottom, useChannelHeader, injected, grabber, grabberBaseTop, root,
            ))
        }
        return Handle(root, header)
    }

    /**
     * Lifts the panel above the keyboard when the IME height changes, keeps the grabber (and the
     * header below it) clear of the status bar when the panel reaches it, and sends `setInsets`
     * once per change of the (top, bottom, keyboard) triple, in dp, while the page can take it.
     */
    internal fun applyKeyboardInsets(
        lastIme: Ref.IntRef,
        panel: View,
        statusTop: Ref.IntRef,
        onKeyboardLift: (Float) -> Unit,
        content: JalvoriaChatView,
        kbDp: Ref.IntRef,
        density: Float,
        navBottom: Ref.IntRef,
        useChannelHeader: Boolean,
        injected: Ref.ObjectRef<Triple<Int, Int, Int>?>,
        grabber: View,
        grabberBaseTop: Int,
        imeBottom: Int,
    ) {
        if (imeBottom != lastIme.element) {
            lastIme.element = imeBottom
            // The keyboard covers the navigation bar, so the panel rises by what shows above it.
            val lift = (imeBottom - navBottom.element).coerceAtLeast(0).toFloat()
            onKeyboardLift(lift)
            panel.translationY = -lift
        }
        kbDp.element = (imeBottom / density).roundToInt()
        val parentHeight = (panel.parent as? View)?.height ?: 0
        val panelTop = parentHeight - panel.layoutParams.height + panel.translationY
        val overlap = (statusTop.element - panelTop).toInt().coerceIn(0, statusTop.element)
        val lp = grabber.layoutParams as ViewGroup.MarginLayoutParams
        if (lp.topMargin != grabberBaseTop + overlap) {
            lp.topMargin = grabberBaseTop + overlap
            grabber.layoutParams = lp
        }
        // With the channel header the page clears the status bar itself; the native header is
        // pushed down with the grabber instead. The navigation bar is hidden by an open keyboard.
        val top = if (useChannelHeader) overlap else 0
        val bottom = if (imeBottom > 0) 0 else navBottom.element
        val next = Triple((top / density).roundToInt(), (bottom / density).roundToInt(), kbDp.element)
        if (!content.isBridgeReady || injected.element == next) return
        injected.element = next
        content.sendCommand(
            "setInsets",
            JSONObject().put("top", next.first).put("bottom", next.second).put("keyboard", next.third),
        )
    }
}
