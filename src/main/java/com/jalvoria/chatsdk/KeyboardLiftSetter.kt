package com.jalvoria.chatsdk

import kotlin.jvm.internal.Ref

/** Stores the reported keyboard lift in [keyboardLift]. */
internal class KeyboardLiftSetter(private val keyboardLift: Ref.FloatRef) : (Float) -> Unit {
    /**
     * Overwrites the shared lift on every report; the latest value wins.
     */
    override fun invoke(lift: Float) { keyboardLift.element = lift }
}
