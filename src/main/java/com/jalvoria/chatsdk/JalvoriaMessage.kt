package com.jalvoria.chatsdk

/**
 * A chat message from the page's session events (JalvoriaSessionEvents.toMessage).
 */
class JalvoriaMessage(
    @JvmField val serverId: String?,
    @JvmField val from: String,
    @JvmField val text: String,
    @JvmField val contentType: String,
    @JvmField val createdAt: Long,
)
