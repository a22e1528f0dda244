/*
 * Shows a small spinning ring centered over a host FrameLayout while startup is pending. attach
 * adds the ring at zero alpha, starts an endless rotation and posts two main-looper tasks: one
 * fades the ring in after 400 ms, the other removes it after 60 s. handOff fades a visible ring
 * out over 150 ms before removing it. detach, and handOff on a ring still at alpha 0, remove it at
 * once. ring and spin hold the current view and animator and are cleared together, and the posted
 * tasks run on the main thread.
 */
package com.jalvoria.chatsdk

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout
import kotlin.math.roundToInt

/**
 * 冷启动"等待转圈"覆盖层。
 *
 * 居中贴在宿主容器上层的一圈加载环:附上后等待 [FADE_IN_DELAY_MS] 才淡入转圈;
 * [AUTO_HIDE_MS] 到点**无条件收环**。
 *
 * 可随时主动 [detach];上限定时器防泄漏。
 */
class JalvoriaBootWaitView(private val host: FrameLayout) {

    /**
     * Bound to the main looper, so showTask and hideTask run on the thread that owns host's views.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var ring: View? = null
    private var spin: ValueAnimator? = null

    /**
     * Fades to RING_ALPHA over 300 ms, and does nothing once the ring has been removed, because
     * ring is null then.
     */
    private val showTask = Runnable { ring?.animate()?.alpha(RING_ALPHA)?.setDuration(300)?.start() }
    private val hideTask = Runnable { detach() }

    /** 附上转圈环(先摘除旧环);过 [FADE_IN_DELAY_MS] 未被收则淡入;[AUTO_HIDE_MS] 到点兜底收环。 */
    fun attach(dark: Boolean) {
        // Clears any earlier ring and pending tasks first, so repeated attach calls never stack
        // two rings or leave an old timer that would remove the new one.
        detach()
        val density = host.resources.displayMetrics.density
        // Example: at density 3.0 the view is 26 × 3 = 78 px square and the stroke is 6 px.
        val outerPx = (RING_OUTER_DP * density).roundToInt()
        val ringView = RingView(host.context, dark, RING_STROKE_DP * density).apply {
            // Starts invisible, and handOff relies on alpha staying exactly 0 until showTask
            // begins the fade.
            alpha = 0f
            isClickable = false
            isFocusable = false
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            layoutParams = FrameLayout.LayoutParams(outerPx, outerPx, Gravity.CENTER)
        }
        host.addView(ringView)
        ring = ringView

        val spinner = ObjectAnimator.ofFloat(ringView, View.ROTATION, 0f, 360f).apply {
            duration = SPIN_PERIOD_MS
            repeatCount = ObjectAnimator.INFINITE
            interpolator = LinearInterpolator()
            start()
        }
        spin = spinner

        handler.postDelayed(showTask, FADE_IN_DELAY_MS)
        handler.postDelayed(hideTask, AUTO_HIDE_MS)
    }

    /**
     * 交接收环:短淡出后撤环。
     * 未曾显示(不足宽限即收/从未附上)= 静默 [detach],避免快路径闪环。
     */
    fun handOff() {
        val ringView = ring ?: return
        // A quick finish before the fade-in removes the ring silently, so no ring flashes.
        if (ringView.alpha == 0f) {
            detach()
            return
        }
        handler.removeCallbacks(showTask)
        handler.removeCallbacks(hideTask)
        val spinner = spin
        // Fields are cleared before the fade, so a new attach during the 150 ms fade gets fresh
        // state and its detach cannot touch this fading view. The local copies let the end action
        // cancel and remove it.
        ring = null
        spin = null
        ringView.animate().alpha(0f).setDuration(HANDOFF_FADE_MS).withEndAction {
            spinner?.cancel()
            host.removeView(ringView)
        }.start()
    }

    /** 立即摘除(不淡出)。 */
    fun detach() {
        handler.removeCallbacks(showTask)
        handler.removeCallbacks(hideTask)
        spin?.cancel()
        spin = null
        ring?.let { host.removeView(it) }
        ring = null
    }

    /** 转圈环:一圈轨道 + 一段 90° 弧,靠整体匀速旋转出动效。 */
    private class RingView(context: Context, dark: Boolean, strokePx: Float) : View(context) {

        private val trackPaint = paint(if (dark) TRACK_DARK else TRACK_LIGHT, strokePx)
        private val arcPaint = paint(if (dark) ARC_DARK else ARC_LIGHT, strokePx)
        private val oval = RectF()

        private fun paint(color: Int, strokePx: Float) =
            Paint(Paint.ANTI_ALIAS_FLAG).apply {
                style = Paint.Style.STROKE
                strokeWidth = strokePx
                this.color = color
            }

        override fun onDraw(canvas: Canvas) {
            // Insets by half the stroke so the stroke stays inside the bounds; a 78 px view with a
            // 6 px stroke draws on an oval from 3 to 75.
            val inset = trackPaint.strokeWidth / 2f
            oval.set(inset, inset, width - inset, height - inset)
            canvas.drawOval(oval, trackPaint) // 轨道
            // 弧:同一 oval 上从 -135° 起扫 90°。
            canvas.drawArc(oval, -135f, 90f, false, arcPaint)
        }
    }

    private companion object {
        const val FADE_IN_DELAY_MS = 400L // 热路径不闪窗口
        const val AUTO_HIDE_MS = 60_000L // 兜底必收环
        const val HANDOFF_FADE_MS = 150L // 交接淡出
        const val SPIN_PERIOD_MS = 700L // 匀速旋转一圈周期
        const val RING_OUTER_DP = 26f
        const val RING_STROKE_DP = 2f
        const val RING_ALPHA = 0.6f        // 淡入后的目标可见度
        const val TRACK_LIGHT = 0xFFE3E8F0.toInt()
        const val ARC_LIGHT = 0xFF6A7585.toInt()
        const val TRACK_DARK = 0xFF30363D.toInt()
        const val ARC_DARK = 0xFF9DA7B3.toInt()
    }
}
