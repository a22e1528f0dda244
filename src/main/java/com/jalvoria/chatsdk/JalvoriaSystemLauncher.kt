package com.jalvoria.chatsdk

import android.content.Intent

/**
 * The host-app capability the bridge uses to start activities for a result and
 * to request runtime permissions.
 */
interface JalvoriaSystemLauncher {

    /**
     * Start [intent] for a result and deliver the outcome to [onResult].
     * Returns whether the request was started.
     */
    fun launchForResult(intent: Intent, onResult: (requestCode: Int, data: Intent?) -> Unit): Boolean

    /**
     * Ask for the runtime [permissions] and deliver the granted set to
     * [onResult]. Returns whether the request was started.
     */
    fun requestPermissions(permissions: Array<String>, onResult: (granted: Set<String>) -> Unit): Boolean

    /** Release the launcher. */
    fun dispose()
}
