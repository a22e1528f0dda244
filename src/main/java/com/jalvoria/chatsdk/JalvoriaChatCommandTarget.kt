package com.jalvoria.chatsdk

import org.json.JSONObject

/** 接收下发给页面的命令(见 JalvoriaPendingShellState.replay)。 */
interface JalvoriaChatCommandTarget {
    /** 把命令 [name] 连同 [payload] 交给页面。 */
    fun sendCommand(name: String, payload: JSONObject)
}
