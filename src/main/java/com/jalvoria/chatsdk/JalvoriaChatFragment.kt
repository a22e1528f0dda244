/*
 * Hosts a JalvoriaChatView inside a Fragment. The config arrives through arguments, is rebuilt in
 * onCreateView and is loaded into the view. onCreate registers activity-result and permission
 * launchers that forward results to a FragmentLauncher, and that launcher is then handed to the
 * view. The fragment's start, stop and view destruction are forwarded to the view. A back callback
 * stays disabled until the view reports a layer it can close.
 */
package com.jalvoria.chatsdk

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment

/**
 * [Fragment] 版聊天组件。
 *
 *   val f = JalvoriaChatFragment.newInstance(JalvoriaChatConfig("<channel-id>"))
 *   supportFragmentManager.commit { add(R.id.fl, f); addToBackStack(null) }
 *
 * onCreate 内注册结果请求器并构造 [FragmentLauncher]。
 */
class JalvoriaChatFragment : Fragment() {

    /**
     * Non-null only between onCreateView and onDestroyView.
     */
    private var chatView: JalvoriaChatView? = null
    private var launcher: FragmentLauncher? = null

    /**
     * Starts disabled, so back presses reach other handlers until the view reports a closable
     * layer.
     */
    private val backCallback = object : OnBackPressedCallback(false) {
        override fun handleOnBackPressed() {
            // When the view does not consume the press, the callback disables itself before
            // re-dispatching. Without that, the dispatcher would call this same callback again.
            if (chatView?.handleBackPressed() != true) {
                isEnabled = false
                requireActivity().onBackPressedDispatcher.onBackPressed()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 在 onCreate 注册结果请求器,结果转发给 launcher。
        val activityLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult(),
        ) { r -> launcher?.onActivityResult(r.resultCode, r.data) }
        // Only granted names are forwarded. For example, {CAMERA: true, RECORD_AUDIO: false}
        // becomes {CAMERA}.
        val permLauncher = registerForActivityResult(
            ActivityResultContracts.RequestMultiplePermissions(),
        ) { grants -> launcher?.onPermissionResult(grants.filterValues { it }.keys) }
        launcher = FragmentLauncher(activityLauncher, permLauncher)
        // Registered with the fragment as lifecycle owner, so the callback is removed when the
        // fragment is destroyed.
        requireActivity().onBackPressedDispatcher.addCallback(this, backCallback)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        val view = JalvoriaChatView(requireActivity()).apply {
            listener = JalvoriaChat.getListener()
            // onCreate runs before onCreateView, so the launcher is normally set here.
            launcher?.let { setSystemLauncher(it) }
            setOnCanGoBackChanged { hasClosableLayer -> backCallback.isEnabled = hasClosableLayer }
        }
        chatView = view
        // Without a valid config, an error is reported and an unloaded view is still returned.
        val config = JalvoriaChatConfig.readFrom(arguments?.getBundle(ARG_CONFIG))
        if (config == null) {
            JalvoriaErrorReporter.report("load", "JalvoriaChatFragment created without channelId", null)
        } else {
            view.load(config)
        }
        return view
    }

    override fun onStart() {
        super.onStart()
        chatView?.onHostStart()
    }

    override fun onStop() {
        chatView?.onHostStop()
        super.onStop()
    }

    override fun onDestroyView() {
        // Nulling the field after destroy turns the later safe calls on chatView into no-ops.
        chatView?.destroy()
        chatView = null
        super.onDestroyView()
    }

    companion object {
        private const val ARG_CONFIG = "jalvoria.config"

        /** 创建 Fragment 实例;config 经 Bundle 序列化写入 arguments。 */
        @JvmStatic
        fun newInstance(config: JalvoriaChatConfig): JalvoriaChatFragment =
            JalvoriaChatFragment().apply {
                // The config is nested under ARG_CONFIG, which is the key onCreateView reads back.
                arguments = Bundle().apply {
                    val cb = Bundle()
                    config.writeTo(cb)
                    putBundle(ARG_CONFIG, cb)
                }
            }
    }
}
