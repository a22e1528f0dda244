package com.jalvoria.chatsdk

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import java.io.File

/**
 * The open-url and download host-app capabilities. A failure is surfaced
 * through [JalvoriaErrorReporter] (`method: 'open-url'` / `'download'`).
 */
object JalvoriaSystemActions {
    /**
     * The only schemes this bridge will hand to the OS. Everything else is
     * refused and reported.
     */
    private val ALLOWED_SCHEMES = setOf("http", "https", "tel", "mailto", "sms", "geo")

    /**
     * Hand [url] to the OS to open. A blocked scheme or a missing handler is
     * reported and swallowed.
     */
    fun openExternally(context: Context, url: String) {
        val uri = Uri.parse(url)
        // Lowercased so "HTTPS" passes; a scheme-less URL gives null, which is not allowed.
        val scheme = uri.scheme?.lowercase()
        if (scheme !in ALLOWED_SCHEMES) {
            JalvoriaErrorReporter.report("open-url", "blocked scheme: $scheme", null)
            return
        }
        // Without a handler startActivity throws; that failure is reported instead of propagating.
        runCatching {
            context.startActivity(Intent(Intent.ACTION_VIEW, uri))
        }.onFailure { JalvoriaErrorReporter.report("open-url", "no activity for scheme: $scheme", null) }
    }

    /**
     * Enqueue [url] on the system DownloadManager, saving to the public
     * Downloads directory when [filename] is given. This path does not apply
     * [ALLOWED_SCHEMES]. A failure is reported and swallowed.
     */
    fun download(context: Context, url: String, filename: String?) {
        runCatching {
            val request = DownloadManager.Request(Uri.parse(url))
                .setNotificationVisibility(
                    DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED,
                )
            // Without a filename, DownloadManager picks its default destination.
            if (filename != null) {
                // Canonical paths resolve ".." and symlinks before the prefix check.
                val base = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).canonicalFile
                val target = File(base, filename).canonicalFile
                // The trailing separator stops a sibling such as "Downloads2" passing, and rejects
                // the directory itself; require throws, reported below.
                require(target.path.startsWith(base.path + File.separator)) {
                    "filename outside downloads directory: $filename"
                }
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename)
            }
            val manager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            // Any failure here, including the require above, is caught and reported as "download".
            manager.enqueue(request)
        }.onFailure { JalvoriaErrorReporter.report("download", "enqueue failed: ${it.message}", null) }
    }
}
