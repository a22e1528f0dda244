/*
 * Adapts two caller-supplied result launchers, one for intents and one for permission requests,
 * keeping each pending callback in its own slot. Each request arms its slot before launching, and
 * the host must forward the result code and intent, or the granted permission set, to the matching
 * on-result method, which delivers into that slot.
 */
package com.jalvoria.chatsdk

import android.content.Intent
import androidx.activity.result.ActivityResultLauncher

internal class FragmentLauncher(
    private val activityResult: ActivityResultLauncher<Intent>,
    private val permissionResult: ActivityResultLauncher<Array<String>>,
) : JalvoriaSystemLauncher {
    private val activitySlot = JalvoriaPendingSlot<Pair<Int, Intent?>>(0 to null)
    private val permissionSlot = JalvoriaPendingSlot<Set<String>>(emptySet())

    override fun launchForResult(intent: Intent, onResult: (Int, Intent?) -> Unit): Boolean {
        activitySlot.arm { (code, data) -> onResult(code, data) }
        // A launch that throws is reported as false, and the slot armed just before is disarmed.
        val ok = runCatching { activityResult.launch(intent) }.isSuccess
        if (!ok) activitySlot.disarm()
        return ok
    }

    override fun requestPermissions(permissions: Array<String>, onResult: (Set<String>) -> Unit): Boolean {
        permissionSlot.arm(onResult)
        val ok = runCatching { permissionResult.launch(permissions) }.isSuccess
        if (!ok) permissionSlot.disarm()
        return ok
    }

    fun onActivityResult(resultCode: Int, data: Intent?) {
        activitySlot.deliver(resultCode to data)
    }

    fun onPermissionResult(granted: Set<String>) {
        permissionSlot.deliver(granted)
    }

    override fun dispose() {
        activitySlot.dispose()
        permissionSlot.dispose()
    }
}
