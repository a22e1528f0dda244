package com.jalvoria.chatsdk

/** 说明弹窗结论回调 */
interface JalvoriaPermissionRationaleCallback {
    /** 用户选择继续 */
    fun proceed()
    /** 用户取消 */
    fun cancel()
}
