package com.jalvoria.chatsdk

import android.net.Uri
import android.webkit.WebResourceResponse

/**
 * Intercepts the loading-skeleton HTML page and returns a from-memory
 * [WebResourceResponse] built by [JalvoriaBridgeConstants.skeletonHtml].
 */
class JalvoriaSkeletonPage(
    /** Loader URL passed into the skeleton HTML. */
    private val loaderUrl: String,
    /** Scheme value, read at intercept time. */
    private val scheme: () -> String?,
    /** Context script, read at intercept time. */
    private val contextScript: () -> String,
) {
    /**
     * Returns null for every non-skeleton request so the WebView loads it normally.
     */
    fun intercept(url: Uri): WebResourceResponse? {
        if (!isSkeletonRequest(url.scheme, url.host, url.path)) return null
        // Scheme and context script are read per request, so later changes appear on the next
        // load.
        val html = JalvoriaBridgeConstants.skeletonHtml(loaderUrl, scheme(), contextScript())
        return WebResourceResponse(
            "text/html",
            "utf-8",
            html.toByteArray(Charsets.UTF_8).inputStream(),
        )
    }

    /**
     * Exact host match and a "/jalvoria/" prefix; a null path or "http" scheme never matches.
     */
    companion object {
        /** Only https requests to the asset host under `/jalvoria/` are answered
         *  by [intercept]; everything else falls through. */
        fun isSkeletonRequest(scheme: String?, host: String?, path: String?): Boolean =
            scheme == "https" &&
                host == JalvoriaBridgeConstants.LOCAL_HOST &&
                path?.startsWith(JalvoriaBridgeConstants.LOCAL_PATH_PREFIX) == true
    }
}
