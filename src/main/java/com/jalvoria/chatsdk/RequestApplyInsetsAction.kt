package com.jalvoria.chatsdk

import android.widget.FrameLayout
import androidx.core.view.ViewCompat

/** Requests a fresh insets pass: ViewCompat.requestApplyInsets(root). */
internal class RequestApplyInsetsAction(private val root: FrameLayout) : () -> Unit {
    /**
     * Forces the root to dispatch insets again, recomputing the layout.
     */
    override fun invoke() { ViewCompat.requestApplyInsets(root) }
}
