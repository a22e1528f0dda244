package com.jalvoria.chatsdk

import android.view.View
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsAnimationCompat
import androidx.core.view.WindowInsetsCompat
import kotlin.jvm.internal.Ref

/** WindowInsetsAnimation.Callback (the modern keyboard path):
 *  - onPrepare: when the animation carries IME, set animatingIme = true.
 *  - onProgress: when a running animation carries IME, re-apply the keyboard
 *    lift using the current animated IME bottom.
 *  - onEnd: once the IME animation ends, clear the flag and re-apply from the
 *    final IME bottom read from the root's window insets.
 */
internal class InsetsAnimationCallback(
    private val animatingIme: Ref.BooleanRef,
    private val lastIme: Ref.IntRef,
    private val panel: View,
    private val statusTop: Ref.IntRef,
    private val onKeyboardLift: (Float) -> Unit,
    private val content: JalvoriaChatView,
    private val kbDp: Ref.IntRef,
    private val density: Float,
    private val navBottom: Ref.IntRef,
    private val useChannelHeader: Boolean,
    private val injected: Ref.ObjectRef<Triple<Int, Int, Int>?>,
    private val grabber: View,
    private val grabberBaseTop: Int,
    private val root: View,
) : WindowInsetsAnimationCompat.Callback(DISPATCH_MODE_STOP) {
    /**
     * Marks IME animation so other inset paths can defer while it runs.
     */
    override fun onPrepare(animation: WindowInsetsAnimationCompat) {
        if (animation.typeMask and WindowInsetsCompat.Type.ime() != 0) animatingIme.element = true
    }

    override fun onProgress(insets: WindowInsetsCompat, running: List<WindowInsetsAnimationCompat>): WindowInsetsCompat {
        // Only IME animations drive the lift; other system-bar animations pass through unchanged.
        val ime = running.any { (it.typeMask and WindowInsetsCompat.Type.ime()) != 0 }
        if (ime) JalvoriaSheetContainer.applyKeyboardInsets(
            lastIme, panel, statusTop, onKeyboardLift, content,
            kbDp, density, navBottom, useChannelHeader, injected, grabber, grabberBaseTop,
            imeBottom = insets.getInsets(WindowInsetsCompat.Type.ime()).bottom,
        )
        // Insets are returned unconsumed so children still receive them.
        return insets
    }

    override fun onEnd(animation: WindowInsetsAnimationCompat) {
        // Non-IME animations end without touching the flag or the lift.
        if ((animation.typeMask and WindowInsetsCompat.Type.ime()) == 0) return
        // Cleared before re-applying so the final pass is not treated as mid-animation.
        animatingIme.element = false
        // Re-measure from the final IME bottom.
        val finalIme = ViewCompat.getRootWindowInsets(root)?.getInsets(WindowInsetsCompat.Type.ime())?.bottom ?: 0
        // A final pass at the resting IME height corrects any drift left by the last progress
        // frame.
        JalvoriaSheetContainer.applyKeyboardInsets(
            lastIme, panel, statusTop, onKeyboardLift, content,
            kbDp, density, navBottom, useChannelHeader, injected, grabber, grabberBaseTop,
            imeBottom = finalIme,
        )
    }
}
