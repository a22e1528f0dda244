/*
 * Splits a DSN URL into an endpoint of protocol, host and port, plus a project id taken from the
 * last path segment.
 */
package com.jalvoria.chatsdk

import java.net.URL

/**
 * DSN 解析小工具。把形如 https://key@host/projectId 的字符串拆成 endpoint+projectId。
 */
class JalvoriaDsn private constructor(val raw: String, val endpoint: String, val projectId: String) {
    companion object {
        fun parse(dsn: String): JalvoriaDsn? = runCatching {
            val url = URL(dsn)
            val path = url.path.trimStart('/')
            val projectId = path.substringAfterLast('/')
            // A trailing slash leaves the last segment empty and yields null. A malformed URL
            // throws inside runCatching and also ends as null.
            if (projectId.isEmpty()) return@runCatching null
            val port = if (url.port > 0) ":${url.port}" else ""
            JalvoriaDsn(dsn, "${url.protocol}://${url.host}$port", projectId)
        }.getOrNull()
    }
}
