package com.jalvoria.chatsdk

import kotlin.jvm.internal.Ref

/** Supplies the negated keyboard lift. */
internal class NegatedKeyboardLiftProvider(private val keyboardLift: Ref.FloatRef) : () -> Float {
    /**
     * Negated so a positive lift moves content upward as a negative offset.
     */
    override fun invoke(): Float = -keyboardLift.element
}
