package com.jalvoria.chatsdk

import kotlin.jvm.internal.Ref

/** onDismiss lambda — runs the animated dismiss held in [dismissAnimated]. */
internal class BarDismissAction(private val dismissAnimated: Ref.ObjectRef<() -> Unit>) : () -> Unit {
    /**
     * Reads the ref at call time, so a dismiss assigned after construction is still used.
     */
    override fun invoke() { dismissAnimated.element.invoke() }
}
