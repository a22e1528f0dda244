package com.jalvoria.chatsdk

/**
 * Identity shown in the chat header.
 */
class JalvoriaHeaderIdentity(
    @JvmField val nickname: String?,
    @JvmField val avatar: String?,
    @JvmField val signature: String?,
    @JvmField val source: String?,
    @JvmField val pending: Boolean
)
