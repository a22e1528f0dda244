package com.jalvoria.chatsdk

import android.content.Context
import android.content.pm.ApplicationInfo
import android.os.Build
import org.json.JSONArray
import org.json.JSONObject
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.Executors

/**
 * SDK-side error reporter. Sends capped, deduped, fire-and-forget
 * Sentry envelope reports on a background daemon thread.
 *
 * Disabled by the kill switch or an empty DSN, never blocks or crashes
 * the host, bounded to 20 events/session with 60s per-signature dedup.
 */
object JalvoriaErrorReporter {
    @Volatile
    var isEnabled: Boolean = true

    private const val SESSION_LIMIT = 20
    private const val DEDUPE_WINDOW_MS = 60_000L
    /**
     * This is a single daemon thread, so reports go out one at a time and never keep the process
     * alive.
     */
    private val io = Executors.newSingleThreadExecutor { r -> Thread(r, "jalvoria-error-reporter").apply { isDaemon = true } }
    private var sentCount = 0
    private val lastSentAt = mutableMapOf<String, Long>()

    @Volatile
    private var environment: String = JalvoriaBridgeConstants.ERROR_ENVIRONMENT

    /**
     * If the app is built as debuggable, reports are tagged "development". If reading the flags
     * throws, the value falls back to "production".
     */
    internal fun resolveEnvironment(context: Context) {
        environment = runCatching {
            if ((context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0) "development" else JalvoriaBridgeConstants.ERROR_ENVIRONMENT
        }.getOrDefault(JalvoriaBridgeConstants.ERROR_ENVIRONMENT)
    }

    @JvmStatic
    fun report(scope: String, message: String, channelId: String?, extra: Map<String, String> = emptyMap()) {
        if (!isEnabled || "https://public-key-placeholder@errors.example/2".isEmpty()) return
        val signature = "$scope|$message"
        val now = System.currentTimeMillis()
        // The limit check and the map update run under one lock, so two threads cannot both take
        // the last slot.
        synchronized(this) {
            // Once 20 reports have been accepted, every later call is dropped for the rest of the
            // process; nothing ever resets this count.
            if (sentCount >= SESSION_LIMIT) return
            val last = lastSentAt[signature]
            // A repeat of the same scope and message within 60s is dropped. For example, a report
            // at t=0 blocks a repeat at t=59_999 but lets one through at t=60_000.
            if (last != null && now - last < DEDUPE_WINDOW_MS) return
            // The timestamp and count are claimed before the send, so a send that later fails
            // still uses up its slot.
            lastSentAt[signature] = now
            sentCount++
        }
        // The network work runs off the caller's thread, so report() returns straight away and is
        // safe to call from the main thread.
        io.execute {
            try {
                send(scope, message, channelId, extra)
            } catch (_: Throwable) {
                // A reporter must never crash or recurse into the host.
            }
        }
    }

    private fun send(scope: String, message: String, channelId: String?, extra: Map<String, String>) {
        val dsn = JalvoriaDsn.parse("https://public-key-placeholder@errors.example/2") ?: return
        // The event id is a 32-character hex UUID with the dashes removed.
        val eventId = UUID.randomUUID().toString().replace("-", "")
        // A new formatter is built on each call because SimpleDateFormat is not thread-safe.
        val sentAt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }.format(Date())
        val tags = JSONObject()
            .put("sdk", "app-sdk-android")
            .put("shell_version", JalvoriaBridgeConstants.SHELL_VERSION)
            .put("scope", scope)
            .put("os_version", Build.VERSION.RELEASE ?: "unknown")
        if (channelId != null) tags.put("channel_id", channelId)
        val extraObj = JSONObject().put("device_model", "${Build.MANUFACTURER} ${Build.MODEL}")
        // Caller extras are written after device_model, so an extra with that key overwrites it.
        extra.forEach { (k, v) -> extraObj.put(k, v) }
        val event = JSONObject()
            .put("event_id", eventId)
            .put("timestamp", sentAt)
            .put("platform", "java")
            .put("level", "error")
            .put("logger", "jalvoria-app-sdk")
            .put("release", JalvoriaBridgeConstants.SHELL_VERSION)
            .put("environment", environment)
            .put("tags", tags)
            .put("extra", extraObj)
            .put(
                "exception",
                JSONObject().put("values", JSONArray().put(JSONObject().put("type", scope).put("value", message)))
            )
        // The envelope body is three newline-separated JSON lines: the header, the item header,
        // then the event.
        val envelope = StringBuilder()
            .append(JSONObject().put("event_id", eventId).put("sent_at", sentAt).put("dsn", dsn.raw)).append('\n')
            .append(JSONObject().put("type", "event")).append('\n')
            .append(event)
            .toString()
        val conn = (URL("${dsn.endpoint}/api/${dsn.projectId}/envelope/").openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            doOutput = true
            connectTimeout = 10_000
            readTimeout = 10_000
            setRequestProperty("Content-Type", "application/x-sentry-envelope")
        }
        try {
            // The envelope is written with the platform's default charset, so message text is
            // encoded that way.
            OutputStreamWriter(conn.outputStream).use { it.write(envelope) }
            // HttpURLConnection only sends the request once something reads the response, so this
            // line cannot be removed.
            conn.responseCode // reading the status completes the request
        } finally {
            conn.disconnect()
        }
    }
}
