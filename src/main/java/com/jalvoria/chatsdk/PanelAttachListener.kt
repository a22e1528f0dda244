/*
 * Slides the panel up to its resting position and fades the scrim in, both over 280 ms, when the
 * observed view first attaches to a window.
 */
package com.jalvoria.chatsdk

import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator

internal class PanelAttachListener(
    private val panel: ViewGroup,
    private val scrim: View,
) : View.OnAttachStateChangeListener {
    override fun onViewAttachedToWindow(v: View) {
        // Unregistering before animating keeps a later re-attach of this view from replaying the
        // entrance.
        v.removeOnAttachStateChangeListener(this)
        panel.animate().translationY(0f).setDuration(280).setInterpolator(DecelerateInterpolator(1.6f)).start()
        scrim.animate().alpha(1f).setDuration(280).start()
    }
    override fun onViewDetachedFromWindow(v: View) = Unit
}
