/*
 * Intercepts system back on API 33+ by registering a callback only while the caller asks for
 * interception. The callback runs onBack and finishes the activity when onBack returns false.
 */
package com.jalvoria.chatsdk

import android.app.Activity
import android.os.Build
import android.window.OnBackInvokedCallback
import android.window.OnBackInvokedDispatcher
import androidx.annotation.RequiresApi

@RequiresApi(Build.VERSION_CODES.TIRAMISU)
class JalvoriaBackNav(
    private val activity: Activity,
    private val onBack: () -> Boolean,
) {
    private val callback = OnBackInvokedCallback { if (!onBack()) activity.finish() }
    private var registered = false

    fun sync(shouldIntercept: Boolean) {
        // Skipping an unchanged state avoids registering the same callback twice or unregistering
        // one that was never added.
        if (shouldIntercept == registered) return
        val d = activity.onBackInvokedDispatcher
        if (shouldIntercept) d.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, callback)
        else d.unregisterOnBackInvokedCallback(callback)
        registered = shouldIntercept
    }

    fun detach() = sync(false)
}
